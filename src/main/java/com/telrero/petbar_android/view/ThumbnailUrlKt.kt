/*
 * Inserts "_thumbnail" before the first dot, so "photo.jpg" becomes "photo_thumbnail.jpg". Empty
 * input, input with no dot, or input starting with a dot is returned unchanged.
 */
package com.telrero.petbar_android.view

fun String.toThumbnailUrl(): String {
    return addThumbnailSuffix(this)
}

private fun addThumbnailSuffix(url: String): String {
    if (url.isEmpty()) {
        return ""
    }
    val indexOfDot = url.indexOf('.')

    return if (indexOfDot > 0) {
        StringBuilder()
                .append(url.substring(0, indexOfDot))
                .append("_thumbnail")
                .append(url.substring(indexOfDot))
                .toString()
    } else {
        url
    }
}
