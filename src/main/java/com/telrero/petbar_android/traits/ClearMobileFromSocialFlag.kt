package com.telrero.petbar_android.traits

import com.telrero.petbar_android.pojos.SignUpInformation

/**
 * Marks the mobile number as not imported from social media, e.g. when it could not be checked.
 */
object ClearMobileFromSocialFlag : (SignUpInformation) -> Unit {
    override fun invoke(information: SignUpInformation) {
        information.mobileNumberFromSocial = false
    }
}
