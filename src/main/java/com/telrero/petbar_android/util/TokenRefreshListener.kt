package com.telrero.petbar_android.util

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.InstanceIdResult

/**
 * Logs the result of fetching the Firebase instance ID token.
 */
internal class TokenRefreshListener : OnCompleteListener<InstanceIdResult> {
  override fun onComplete(task: Task<InstanceIdResult>) {
    try {
      // task.result throws if the task failed, which the catch below logs instead.
      val result = task.result
      /* The token itself is not written to the log */
      Log.d("TOKEN", "Refreshed token: ${if (result?.token != null) "<hidden>" else null}")
    } catch(e : Exception) {
      Log.d("TOKEN", "Failed to get device token: ${e.message}")
    }
  }

  companion object {
    /**
     * A single shared instance is reused for every token request; it holds no state.
     */
    val instance = TokenRefreshListener()
  }
}
