package com.telrero.petbar_android.traits

import com.telrero.petbar_android.ProfileApiClient

/**
 * Host that runs [whenReady] callbacks with the [ProfileApiClient].
 */
interface ReadyCallbackHost {
    fun whenReady(callback: (ProfileApiClient) -> Unit)
}
