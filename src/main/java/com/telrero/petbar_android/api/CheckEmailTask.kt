/*
 * Asks the server whether an email address passes its check. runRequest posts {"email": …} as JSON
 * to "checkEmail" and turns the StandardPostResponse into true or false. onPostExecute then picks
 * a callback, using the message the STORE behaviour saved.
 */
package com.telrero.petbar_android.api

import android.util.Log
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.pojos.StandardPostResponse
import com.squareup.moshi.Moshi
import org.json.JSONObject

class CheckEmailTask(
        private val apiHandler: ApiHandler,
        private val emailAddress: String,
        private val onSuccess: () -> Unit,
        private val onFailure: (String) -> Unit
) : ApiRequestTask<String, String, Boolean>(apiHandler, ApiRequestTask.Endpoint.PETBAR, ApiRequestTask.ErrorBehaviour.STORE) {

    override fun onPostExecute(success: Boolean?) {
        // A non-true result calls onFailure only when errorMessage is set; for example, when
        // logged out, postForString returns null without storing anything, so neither callback
        // runs.
        when (success) {
            true -> onSuccess()
            else -> errorMessage?.run { onFailure(this) }
        }
    }

    override fun runRequest(): Boolean? {
        val requestBody = JSONObject().put("email", emailAddress).toString()

        return try {
            val response = postForString("checkEmail", requestBody, true)
                    ?: return false

            val parser = Moshi.Builder()
                    .build()
                    .adapter(StandardPostResponse::class.java)

            val postResponse = parser.fromJson(response)
            postResponse?.wasSuccessful() ?: false

        } catch (e: Exception) {
            Log.e("PostCheckEmail", e.toString())
            if (!apiHandler.activity.isFinishing) {
                val res = apiHandler.activity.resources
                errorMessage = res.getString(R.string.network_error)
            }
            false
        }

    }
}
