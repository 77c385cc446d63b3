/*
 * Callable update that sets a SignUpInformation's emailFromSocial flag to the Boolean fixed at
 * construction.
 */
package com.telrero.petbar_android.traits

import com.telrero.petbar_android.pojos.SignUpInformation

class EmailFromSocialUpdate(private val fromSocial: Boolean) : (SignUpInformation) -> Unit {
    override fun invoke(information: SignUpInformation) {
        information.emailFromSocial = fromSocial
    }
}
