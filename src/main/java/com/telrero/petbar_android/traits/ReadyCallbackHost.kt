package com.telrero.petbar_android.traits

import com.telrero.petbar_android.ApiHandler

/**
 * Host that runs [whenReady] callbacks with the [ApiHandler].
 */
interface ReadyCallbackHost {
    fun whenReady(callback: (ApiHandler) -> Unit)
}
