package com.telrero.petbar_android.contracts;

/**
 * Implemented by the host activity that owns the ApiHandler fragments call through. It has the
 * shape of AppStateProvider, and is one, so an owner can be passed where a provider is asked for.
 */
public interface ApiClientOwner extends AppStateProvider {
}
