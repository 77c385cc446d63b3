/*
 * A Pair carrying one value, with the second always null.
 */
package com.telrero.petbar_android.util

class SinglePair<T,E>(type: T) : Pair<T,E?>(type,null)
