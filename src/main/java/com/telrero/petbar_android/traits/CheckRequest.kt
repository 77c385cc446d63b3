/*
 * Wraps an ApiHandler in an ApiRequestTask whose own runRequest always returns true;
 * ValidateDetailsSet posts its field checks through it.
 */
package com.telrero.petbar_android.traits

import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.api.ApiRequestTask

internal class CheckRequest(owner: ApiHandler, apiHandler: ApiHandler): ApiRequestTask<String, String, Boolean>(
    apiHandler
) {
    override fun runRequest(): Boolean? {
        return true
    }
}
