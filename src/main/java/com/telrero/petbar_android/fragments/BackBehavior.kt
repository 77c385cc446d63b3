package com.telrero.petbar_android.fragments

/**
 * File-private, so these values are usable only inside this file.
 */
private enum class BackBehavior {
    BACK_TO_LIST,
    CLOSE_DRAWER,
    HIDDEN
}
