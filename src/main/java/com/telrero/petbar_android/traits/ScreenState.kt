/*
 * Three layout states that ExpandableHeaderHost's header animations switch between.
 */
package com.telrero.petbar_android.traits

/**
 * Screen layout states
 */
enum class ScreenState {
    FULL_SCREEN_SPLASH,
    HEADER_BANNER,
    FULL_SCREEN_CONTENT
}
