/*
 * Unpacks the FragmentCommand stored under "Command" in the intent's "Bundle" extra, passes it to
 * the InputCheck, and merges the result into the shared handled flag that
 * FragmentCommandBroadcaster reads.
 */
package com.telrero.petbar_android.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

class CommandReceiver(private val fragment: InputCheck) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val bundle: Bundle? = intent.getBundleExtra("Bundle")
        val command = bundle!!.getSerializable("Command") as FragmentCommand

        /* The fragment always gets the command, even if another receiver already handled it */
        val result = fragment.check(command)
        // Uses OR so that a later receiver returning false cannot clear an earlier true.
        handled = handled || result
    }

    val intentFilter: IntentFilter = IntentFilter()

    init {
        intentFilter.addAction("BroadcastFilter")
    }
}
