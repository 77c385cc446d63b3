/*
 * Packs a FragmentCommand into an intent with action "BroadcastFilter", which CommandReceiver's
 * filter matches, under the "Bundle" and "Command" keys that it reads. The synchronous variant
 * returns whether any receiver handled the command, and the plain variant only posts it.
 */
package com.telrero.petbar_android.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/* Set by the receivers while a command is delivered synchronously */
var handled = false

object FragmentCommandBroadcaster {
    @JvmStatic
    fun sendCommandWithResult(context: Context, command: FragmentCommand): Boolean {
        val intent = Intent()
        intent.action = "BroadcastFilter"
        val bundle = Bundle()
        bundle.putSerializable("Command", command)
        intent.putExtra("Bundle", bundle)
        // Reset before sending because receivers only OR into the flag; sendBroadcastSync runs
        // every matching receiver before it returns, so the value read next is final.
        handled = false
        val manager = LocalBroadcastManager.getInstance(context)
        manager.sendBroadcastSync(intent)
        return handled
    }

    @JvmStatic
    fun sendCommand(context: Context, command: FragmentCommand) {
        val intent = Intent()
        intent.action = "BroadcastFilter"
        val bundle = Bundle()
        bundle.putSerializable("Command", command)
        intent.putExtra("Bundle", bundle)
        val manager = LocalBroadcastManager.getInstance(context)
        // This only queues the intent for later delivery, so the handled flag says nothing about
        // this command.
        manager.sendBroadcast(intent)
    }
}
