/*
 * Wraps a Firebase instance-ID task and a blocking POST request as suspend functions. Both return
 * null when the coroutine is cancelled instead of rethrowing. The POST helper also returns null
 * when there is no response body or it cannot be decoded.
 */
package com.telrero.petbar_android.util

import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.api.ApiRequestTask
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.asDeferred
import java.util.concurrent.CancellationException

/**
 * Awaits the fetching of a Firebase instance ID token for the device.
 * Returns null if cancelled.
 */
suspend fun awaitFirebaseToken() : String? {
  with (FirebaseInstanceId.getInstance()) {
    val idTask = this.instanceId
    // The shared listener only logs the outcome; the token value itself comes from awaiting the
    // task below.
    idTask.addOnCompleteListener(TokenRefreshListener.instance)

    return try {
      idTask.asDeferred()
        .await().token
    } catch (e: CancellationException) {
      // Cancellation while awaiting yields null rather than propagating to the caller.
      null
    }
  }
}

suspend fun <T> awaitPostRequest(scope : CoroutineScope,
                                 clazz: Class<T>, adapters: List<Any>?, apiHandler : ApiHandler,
                                 url : String, json : String, requiresAuth : Boolean) : T? {
  return try {
    // Runs the blocking request on the IO dispatcher, merged with the caller's scope context.
    withContext(scope.coroutineContext + Dispatchers.IO) {
      // The anonymous subclass exists only to reach postForString, so runRequest is never relied
      // on.
      object : ApiRequestTask<String, String, T>(apiHandler,
          ApiRequestTask.Endpoint.PETBAR, ApiRequestTask.ErrorBehaviour.SILENT){
        override fun runRequest(): T? {
          /* Not used - the request is made with postForString */
          return null
        }
      }.postForString(url, json, requiresAuth)?.let { rawStr ->
        try {
          // A fresh Moshi is built for every call, and each caller adapter is registered before
          // the class adapter is looked up; a null list adds none.
          Moshi.Builder().apply {
            adapters?.let {
              for(adapter in it) {
                this.add(adapter)
              }
            }
          }.build().adapter(clazz).fromJson(rawStr)
        } catch(e : Exception) {
          // Any decoding failure is logged with the raw body and turned into null.
          Log.e("AsyncHelper", "Failed decoding $rawStr to $clazz")
          null
        }
      }
    }
  } catch(e: CancellationException) {
    null
  }
}
