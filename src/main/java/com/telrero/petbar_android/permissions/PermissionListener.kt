package com.telrero.petbar_android.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Callback for PermissionHelper. The requestCode comes back unchanged, so one listener can tell
 * several requests apart.
 */
interface PermissionListener {
    fun onPermissionGranted(requestCode : Int)

    fun onPermissionDenied(requestCode : Int)


    object PermissionHelper {
        fun requestPermissions(
                listener: PermissionListener,
                activity: Activity,
                requestCode: Int,
                permissions: Array<out String>
        ) {
            // One denied permission is enough to fail the whole set. An empty array counts as all
            // granted.
            var isAllGranted = true

            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                    isAllGranted = false
                }
            }

            //If all permissions are granted then just do the work.
            if (isAllGranted) {
                // Everything is already held, so no system dialog is shown. The return keeps
                // requestPermissions from also running.
                listener.onPermissionGranted(requestCode)
                return
            }

            //request the permission.
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        }

        fun handlePermissionResult(
                listener: PermissionListener,
                context: Context,
                requestCode: Int,
                permissions: Array<out String>,
                grantResults: IntArray
        ) {
            // Grant state is read again from the system for each permission. The outcome is
            // granted only when some were returned and none is still denied.
            var isAllGranted = permissions.isNotEmpty()

            //now check if all permissions are granted or not.
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                    isAllGranted = false
                }
            }

            if (isAllGranted) {
                //permission granted do your work.
                listener.onPermissionGranted(requestCode)
            } else {
                //Permission not granted.
                listener.onPermissionDenied(requestCode)
            }
        }
    }
}
