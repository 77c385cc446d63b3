/*
 * Extension that finds the NavController for the given view id in this Activity.
 */
@file:JvmName("a")

package androidx.navigation

import android.app.Activity

fun Activity.findNavController(viewId: Int): NavController = Navigation.findNavController(this, viewId)
