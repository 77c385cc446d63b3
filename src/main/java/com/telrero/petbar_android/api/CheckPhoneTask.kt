/*
 * Asks the server whether a phone number passes its check. runRequest posts {"phone": …} as JSON
 * to "checkPhone" and maps the StandardPostResponse to true or false. onPostExecute chooses a
 * callback from that result and the stored errorMessage.
 */
package com.telrero.petbar_android.api

import android.util.Log
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.pojos.StandardPostResponse
import com.squareup.moshi.Moshi
import org.json.JSONObject

class CheckPhoneTask(
        private val apiHandler: ApiHandler,
        private val phoneNumber: String,
        private val onSuccess: () -> Unit,
        private val onFailure: (String) -> Unit
) : ApiRequestTask<String, String, Boolean>(apiHandler, ApiRequestTask.Endpoint.PETBAR, ApiRequestTask.ErrorBehaviour.STORE) {

    override fun onPostExecute(success: Boolean?) {
        when (success) {
            true -> onSuccess()
            else -> errorMessage?.run { onFailure(this) }
        }
    }

    override fun runRequest(): Boolean? {
        val requestBody = JSONObject().put("phone", phoneNumber).toString()

        return try {
            val response = postForString("checkPhone", requestBody, true)
                    ?: return false

            val parser = Moshi.Builder()
                    .build()
                    .adapter(StandardPostResponse::class.java)

            val postResponse = parser.fromJson(response)
            postResponse?.wasSuccessful() ?: false

        } catch (e: Exception) {
            Log.e("PostCheckPhone", e.toString())
            // The fallback network message is stored only while the activity is not finishing;
            // otherwise errorMessage keeps any earlier value, and onFailure may not be called.
            if (!apiHandler.activity.isFinishing) {
                val res = apiHandler.activity.resources
                errorMessage = res.getString(R.string.network_error)
            }
            false
        }
    }
}
