/*
 * Runnable visible only within this file; run simply calls the wrapped lambda.
 */
package com.telrero.petbar_android.fragments

private class PrivateTaskRunnable(private val function: () -> Unit) : java.lang.Runnable {
    override fun run() {
        function()
    }
}
