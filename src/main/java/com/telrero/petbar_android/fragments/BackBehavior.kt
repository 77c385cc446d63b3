package com.telrero.petbar_android.fragments

/**
 * What the drawer's back button does in each drawer state.
 */
enum class BackBehavior {
    BACK_TO_LIST,
    CLOSE_DRAWER,
    HIDDEN
}
