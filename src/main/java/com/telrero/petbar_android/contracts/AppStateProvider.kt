package com.telrero.petbar_android.contracts

import com.telrero.petbar_android.ApiHandler

/**
 * Implementers expose the single ApiHandler that callers treat as app state.
 */
interface AppStateProvider {
    fun getAppState(): ApiHandler
}
