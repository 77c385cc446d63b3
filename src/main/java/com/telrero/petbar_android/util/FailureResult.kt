/*
 * A Pair whose first value is null and whose second is the error.
 */
package com.telrero.petbar_android.util

class FailureResult<T, E>(error: E) : Pair<T?, E>(null, error)
