/*
 * File-private Runnable that invokes the wrapped lambda when run; unusable outside this file.
 */
package com.telrero.petbar_android.fragments

private class PrivateFunctionRunnable(private val function: () -> Unit) : java.lang.Runnable {
    override fun run() {
        function()
    }
}
