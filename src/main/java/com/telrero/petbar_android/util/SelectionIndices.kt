/*
 * Holds a start index and an end index, both -1 at creation and after reset.
 */
package com.telrero.petbar_android.util

class SelectionIndices {
    var startIndex = -1
    var endIndex = -1

    fun reset() {
        startIndex = -1
        endIndex = startIndex
    }
}
