/*
 * Holds the mutable fields that a business sign-up collects: personal and business details,
 * credentials and two term acceptances. It also inherits the profile-picture state, and both
 * acceptance flags start false.
 */
package com.telrero.petbar_android.pojos

class BusinessSignUpInformation : ProfilePictureInformation() {
    var personalDateOfBirth: String? = null
    var personalFullName: String? = null
    var personalMobile: String? = null
    var personalEmail: String? = null
    var businessWebsite: String? = null
    var businessCategory: String? = null
    var businessEmail: String? = null
    var businessName: String? = null
    var businessBio: String? = null
    var username: String? = null
    var password: String? = null
    var confirmedPass: String? = null
    var acceptedTerms: Boolean = false
    var acceptedBusinessTerms: Boolean = false
}
