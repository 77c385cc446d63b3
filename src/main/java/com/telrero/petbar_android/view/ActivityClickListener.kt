/*
 * Forwards any click on the view it is attached to into the profile picture activity's image
 * source dialog.
 */
package com.telrero.petbar_android.view

import android.view.View
import com.telrero.petbar_android.activity.ProfilePictureActivity

internal class ActivityClickListener(private val activity: ProfilePictureActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.showImageSourceDialog()
    }
}
