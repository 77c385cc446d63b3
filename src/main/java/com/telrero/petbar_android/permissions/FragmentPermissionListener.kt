/*
 * Lets a fragment request runtime permissions and get the answer through onPermissionGranted or
 * onPermissionDenied, with the same request code. The default requestPermissions delegates to
 * FragmentPermissionHelper. If every permission is already held, the helper calls back granted at
 * once; otherwise it asks the fragment to request them. The system's result must then be passed to
 * handlePermissionResult, which reads the current grant state for each permission and reports
 * granted or denied.
 */
package com.telrero.petbar_android.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

interface FragmentPermissionListener {
    fun onPermissionGranted(requestCode : Int)

    fun onPermissionDenied(requestCode : Int)


    fun requestPermissions(
            fragment: Fragment,
            requestCode : Int,
            permissions: Array<out String>
    ) = FragmentPermissionHelper.requestPermissions(this, fragment, requestCode, permissions)

    object FragmentPermissionHelper {
        fun requestPermissions(
                listener: FragmentPermissionListener,
                fragment: Fragment,
                requestCode: Int,
                permissions: Array<out String>
        ) {
            // Without a context the permissions count as not granted.
            var isAllGranted = false

            // With no attached context the check is skipped and the request always goes to the
            // fragment. With a context and an empty array, the listener hears granted straight
            // away.
            fragment.context?.let { context ->
                isAllGranted = true
                for (permission in permissions) {
                    if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                        isAllGranted = false
                    }
                }
            }


            //If all permissions are granted then just do the work.
            if (isAllGranted) {
                listener.onPermissionGranted(requestCode)
                return
            }

            //request the permission.
            fragment.requestPermissions(permissions, requestCode)
        }

        fun handlePermissionResult(
                listener: FragmentPermissionListener,
                context: Context,
                requestCode: Int,
                permissions: Array<out String>,
                grantResults: IntArray
        ) {
            // Starting from isNotEmpty means an empty permissions array reports denied, not
            // granted. The outcome comes from checkSelfPermission for each permission, not from
            // grantResults.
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
