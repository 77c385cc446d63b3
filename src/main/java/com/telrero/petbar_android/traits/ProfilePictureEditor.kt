/*
 * Uploads a locally chosen profile picture through two chained tasks: the first fetches an upload
 * URL, and the second sends the file to that URL. Every state change goes through modifyInfo,
 * which the implementer supplies. Both tasks are kept in info.uploadTasks so that a later call can
 * cancel them before starting again.
 */
package com.telrero.petbar_android.traits

import com.telrero.petbar_android.ResultCallback
import com.telrero.petbar_android.activity.BaseActivity
import com.telrero.petbar_android.api.UploadFileTask
import com.telrero.petbar_android.api.UploadUrlTask
import com.telrero.petbar_android.pojos.ProfilePictureInformation

interface ProfilePictureEditor {
    fun modifyInfo(block: ProfilePictureInformation.() -> Unit)

    fun uploadProfilePicture(
        info: ProfilePictureInformation,
        activity: BaseActivity
    ) {
        // Read the local picture and its source from the info
        val profilePictureUri = info.localProfilePictureUri
        // A null flag counts as not external.
        val isExternal = info.profilePictureSelectedIsExternal == true

        // With no local picture nothing happens, not even cancellation of earlier tasks.
        if (profilePictureUri != null) {
            // Cancel any existing upload tasks
            info.uploadTasks.forEach { task ->
                task.cancel(true)
            }
            // Clearing after cancelling leaves the list holding only the current attempt's tasks.
            info.uploadTasks.clear()

            // Mark the new upload as in progress
            modifyInfo {
                this.uploadIsInProgress = true
                // The attempted URI is recorded before any task starts; it is reset to null if
                // either step fails.
                this.lastLocalProfileUriAttempted = profilePictureUri
            }

            // Start new upload process
            activity.whenReady { apiHandler ->
                UploadUrlTask(apiHandler, 17, "", object : ResultCallback<String> {
                    override fun accept(uploadUrl: String?) {
                        if (uploadUrl != null) {
                            // The file upload starts only inside the first task's callback,
                            // because it needs the URL just received.
                            UploadFileTask(apiHandler, uploadUrl, profilePictureUri, isExternal, object : ResultCallback<Boolean> {
                                override fun accept(success: Boolean?) {
                                    modifyInfo {
                                        uploadIsInProgress = false
                                        if(success == true){
                                            profilePictureUploadUrl = uploadUrl
                                        } else {
                                            lastLocalProfileUriAttempted = null
                                        }
                                    }
                                }

                            }).also { info.uploadTasks.add(it) }.execute()
                        } else {
                            // No upload URL, clear the upload state
                            modifyInfo {
                                uploadIsInProgress = false
                                lastLocalProfileUriAttempted = null
                            }
                        }
                    }
                }).also { info.uploadTasks.add(it) }.execute()
            }
        }
    }
}
