/*
 * Callable update that sets a SignUpInformation's mobileNumberFromSocial flag to the Boolean fixed
 * at construction.
 */
package com.telrero.petbar_android.traits

import com.telrero.petbar_android.pojos.SignUpInformation

class MobileFromSocialUpdate(private val fromSocial: Boolean) : (SignUpInformation) -> Unit {
    override fun invoke(information: SignUpInformation) {
        information.mobileNumberFromSocial = fromSocial
    }
}
