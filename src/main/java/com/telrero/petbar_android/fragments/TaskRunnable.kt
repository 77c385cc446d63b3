/*
 * Public Runnable wrapper; each run call invokes the captured lambda once.
 */
package com.telrero.petbar_android.fragments

class TaskRunnable(private val function: () -> Unit) : java.lang.Runnable {
    override fun run() {
        function()
    }
}
