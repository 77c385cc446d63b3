package com.telrero.petbar_android.activity

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * IntentResultActivity
 *
 * An activity which extends this will be able to launch other activities and deliver the results
 * back via the Deferred/async pattern. E.g.:
 *
 * ```
 * val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
 * val data = launchForResult(intent).await()
 *
 * if (data?.resultCode == Activity.RESULT_OK && data.data != null) {
 *     ...handle success
 * } else {
 *     ...handle failure
 * }
 * ```
 */
abstract class IntentResultActivity : AppCompatActivity() {

    /**
     * Codes count up from 0, so each launch gets its own code and results match the right
     * deferred.
     */
    private var nextRequestCode = 0
    private val pendingResults = mutableMapOf<Int, CompletableDeferred<IntentResult?>>()

    fun launchForResult(intent: Intent): Deferred<IntentResult?> {
        val deferred = CompletableDeferred<IntentResult?>()
        // When no activity can handle the intent, the deferred completes at once with null instead
        // of launching.
        if (intent.resolveActivity(packageManager) != null) {
            val requestCode = nextRequestCode++
            pendingResults[requestCode] = deferred
            startActivityForResult(intent, requestCode)

        } else {
            deferred.complete(null)
        }
        return deferred
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Codes not issued by launchForResult fall through to super, so other result handling
        // still works.
        val deferred = pendingResults[requestCode]
        if (deferred != null) {
            deferred.complete(IntentResult(resultCode, data))
            // Removed after completion so each code is completed only once.
            pendingResults.remove(requestCode)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
