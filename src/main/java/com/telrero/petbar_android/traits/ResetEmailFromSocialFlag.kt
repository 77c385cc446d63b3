package com.telrero.petbar_android.traits

import com.telrero.petbar_android.pojos.SignUpInformation

/**
 * Marks the email address as not imported from social media, e.g. when it could not be checked.
 */
object ResetEmailFromSocialFlag : (SignUpInformation) -> Unit {
    override fun invoke(information: SignUpInformation) {
        information.emailFromSocial = false
    }
}
