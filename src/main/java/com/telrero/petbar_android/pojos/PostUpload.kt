/*
 * Describes a post for upload and is serialized by a Moshi-generated adapter; mediaUrl and
 * photoTags may be null.
 */
package com.telrero.petbar_android.pojos

import com.squareup.moshi.JsonClass
import com.telrero.petbar_android.util.UploadablePhotoTag

@JsonClass(generateAdapter = true)
data class PostUpload(
    val type: String,
    val title: String,
    val description: String,
    val mediaUrl: String?,
    val photoTags: List<UploadablePhotoTag>?,
    val hasStickers: Boolean
)
