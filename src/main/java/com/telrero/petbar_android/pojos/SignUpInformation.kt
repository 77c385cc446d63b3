/*
 * Holds the values a user enters or imports while signing up, plus one flag per field recording
 * whether that value came from a social login. markCurrentFieldsAsComingFromSocial derives the
 * flags from which fields are currently non-null, so it should run right after social values are
 * filled in. clearSocialFlags resets them.
 */
package com.telrero.petbar_android.pojos

class SignUpInformation : ProfilePictureInformation {
    var dateOfBirth: String?
    var acceptedTerms: Boolean = false
    var password: String?
    var facebookAccessToken: String? //facebook, google-token
    var googleIdToken: String? //facebook, google-token
    var fullName: String?
    var mobileNumber: String?
    var emailAddress: String?
    var username: String?

    // whether the current values were imported from social media
    var fullNameFromSocial = false
    var mobileNumberFromSocial = false
    var dateOfBirthFromSocial = false
    var emailFromSocial = false
    var profilePictureFromSocial = false

    /**
     * Every string field starts null, so the flags stay false unless values are assigned before
     * marking.
     */
    constructor(): super() {
        dateOfBirth = null
        password = null
        facebookAccessToken = null
        googleIdToken = null
        fullName = null
        mobileNumber = null
        emailAddress = null
        username = null
    }

    /**
     * Resets only the provenance flags. Field values and the inherited
     * profilePictureSelectedIsExternal are left as they are.
     */
    fun clearSocialFlags() {
        fullNameFromSocial = false
        mobileNumberFromSocial = false
        dateOfBirthFromSocial = false
        emailFromSocial = false
        profilePictureFromSocial = false
    }

    //flags every field that currently has a value as imported from social media
    fun markCurrentFieldsAsComingFromSocial() {
        fullNameFromSocial = fullName != null
        mobileNumberFromSocial = mobileNumber != null
        dateOfBirthFromSocial = dateOfBirth != null
        emailFromSocial = emailAddress != null
        profilePictureFromSocial = localProfilePictureUri != null
        // Also marks the picture as external in the inherited state, which clearSocialFlags does
        // not undo.
        profilePictureSelectedIsExternal = localProfilePictureUri != null
    }
}
