package com.telrero.petbar_android.contracts;

import com.telrero.petbar_android.ApiHandler;

/**
 * Implementers expose the single ApiHandler that callers treat as app state.
 * Declared in Java so Kotlin callers may use both getAppState() and appState.
 */
public interface AppStateProvider {
    ApiHandler getAppState();
}
