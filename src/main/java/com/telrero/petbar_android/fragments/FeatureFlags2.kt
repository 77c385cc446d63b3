/*
 * Holds one mutable, process-wide flag that stays false until some code sets it.
 */
package com.telrero.petbar_android.fragments

object FeatureFlags2 {
    var enabled = false
}
