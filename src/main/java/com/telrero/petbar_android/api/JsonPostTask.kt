/*
 * Posts a JSON string the caller supplies to a PETBAR path the caller supplies, and counts the
 * request as successful when the parsed StandardPostResponse says so. Unlike the check tasks,
 * onPostExecute always calls exactly one callback.
 */
package com.telrero.petbar_android.api

import android.util.Log
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.pojos.StandardPostResponse
import com.squareup.moshi.Moshi
import kotlin.math.min

class JsonPostTask(
        private val apiHandler: ApiHandler,
        private val requestJson: String,
        private val toUrl: String,
        private val onSuccess: () -> Unit,
        private val onFailure: (String) -> Unit
) : ApiRequestTask<String, String, Boolean>(apiHandler, ApiRequestTask.Endpoint.PETBAR, ApiRequestTask.ErrorBehaviour.STORE) {

    override fun runRequest(): Boolean? {
        return try {
            val response = postForString(toUrl, requestJson, true)
                    ?: return false

            val parser = Moshi.Builder()
                    .build()
                    .adapter(StandardPostResponse::class.java)

            val postResponse = parser.fromJson(response)
            postResponse?.wasSuccessful() ?: false

        } catch (e: Exception) {
            // The URL path serves as the log tag, cut to at most 23 characters; a 30-character
            // path logs under its first 23.
            Log.e(toUrl.slice(0 until min(23, toUrl.length)), e.toString())
            if (!apiHandler.activity.isFinishing) {
                val res = apiHandler.activity.resources
                errorMessage = res.getString(R.string.network_error)
            }
            false
        }
    }

    override fun onPostExecute(success: Boolean?) {
        if (success == true) {
            onSuccess()
        } else {
            // onFailure gets an empty string when nothing was stored, for example when the user
            // was logged out.
            onFailure(errorMessage ?: "")
        }
    }
}
