package com.telrero.petbar_android.fragments

/**
 * What Back does for the merchant map's drawer.
 */
enum class BackBehavior {
    BACK_TO_LIST,
    CLOSE_DRAWER,
    HIDDEN
}
