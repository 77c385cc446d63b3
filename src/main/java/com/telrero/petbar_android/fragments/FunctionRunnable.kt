/*
 * Wraps a no-argument lambda as a java.lang.Runnable that simply invokes it.
 */
package com.telrero.petbar_android.fragments

class FunctionRunnable(private val function: () -> Unit) : java.lang.Runnable {
    override fun run() {
        function()
    }
}
