/*
 * Holds one shared FeatureFlags instance, created when this object initialises.
 */
package com.telrero.petbar_android.util

object FeatureFlagsHolder {
    val flags = FeatureFlags()
}
