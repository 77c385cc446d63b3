/*
 * Holds profile-picture selection and upload state, inherited by the sign-up information classes,
 * plus a list of AsyncTasks of any type parameters.
 */
package com.telrero.petbar_android.pojos

import android.net.Uri
import android.os.AsyncTask

open class ProfilePictureInformation {
    var profilePictureSelectedIsExternal: Boolean = false
    var localProfilePictureUri: Uri? = null
    var lastLocalProfileUriAttempted: Uri? = null
    var profilePictureUploadUrl: String? = null
    var uploadIsInProgress: Boolean = false
    var uploadTasks: ArrayList<AsyncTask<*, *, *>> = arrayListOf()
}
