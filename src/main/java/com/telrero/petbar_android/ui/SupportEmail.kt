package com.telrero.petbar_android.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

import com.telrero.petbar_android.R

/**
 * Infers if there is an email app installed. If there is, composes an email to the support address. If not, toasts
 * this fact to the user with the support address for a manual send.
 */
fun Activity.composeSupportEmail() {
    val supportMailAddr = "enquiries@support.example"

    // ACTION_SENDTO with a bare mailto: URI resolves only to apps that handle email, not to
    // general share targets.
    val intent = Intent(Intent.ACTION_SENDTO).apply {
        data = Uri.parse("mailto:")
        putExtra(Intent.EXTRA_EMAIL, arrayOf(supportMailAddr))
        putExtra(Intent.EXTRA_SUBJECT, "Sample App Android")
    }

    // resolveActivity returns null when no email app is installed. startActivity can still throw,
    // so a failed launch also falls through to the toast.
    if (intent.resolveActivity(packageManager) != null) {
        try {
            startActivity(intent)
            // The toast is skipped only after a successful launch.
            return
        } catch (e: ActivityNotFoundException) {
            Log.e("EMAIL_INTENT", e.toString())
        }

    }

    // Message manual user action.
    Toast.makeText(this, resources.getString(R.string.toast_no_email_app, supportMailAddr), Toast.LENGTH_LONG).show()
}
