/*
 * Turns a content, file or document URI into a file-system path string, or null when it cannot.
 * Document URIs are dispatched by authority: external-storage IDs map to a path under the external
 * storage directory, while downloads and media IDs become content URIs that are queried for their
 * "_data" column. Plain content URIs are queried the same way, except Google Photos URIs, which
 * return their last path segment; file URIs return their path.
 */
package com.telrero.petbar_android.util

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

/*
 Resolves file system paths for document, content and file URIs.
 */
object UriPathResolver {
    private fun isExternalStorageUri(uri: Uri): Boolean =
        EXTERNAL_STORAGE_AUTHORITY == uri.authority

    private fun isGooglePhotosUri(uri: Uri): Boolean =
        GOOGLE_PHOTOS_AUTHORITY == uri.authority

    private fun isMediaDocument(uri: Uri): Boolean =
        MEDIA_DOCUMENTS_AUTHORITY == uri.authority

    fun getPath(context: Context, uri: Uri): String? {
        var selection: String?
        var selectionArgs: Array<String>?
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // A non-primary external-storage ID matches no inner branch and reaches the final
            // return null.
            if (isExternalStorageUri(uri)) {
                val documentId = DocumentsContract.getDocumentId(uri)
                // Document IDs here have the form "type:rest", so "primary:DCIM/a.jpg" becomes
                // "<external storage>/DCIM/a.jpg".
                val documentIdParts = documentId.split(":").toTypedArray()
                val type = documentIdParts[0]
                if ("primary".equals(type, ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + documentIdParts[1]
                }
            } else if (isDownloadsDocument(uri)) {
                val id = DocumentsContract.getDocumentId(uri)
                val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), try {
                    java.lang.Long.parseLong(id)
                } catch (ignored: NumberFormatException) {
                    return null
                }
                )
                return getDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {
                val documentId = DocumentsContract.getDocumentId(uri)
                val documentIdParts = documentId.split(":").toTypedArray()
                val type = documentIdParts[0]
                var contentUri: Uri? = null
                // Only the image, video and audio types are mapped; "image:17" queries the
                // external images table for _id 17, and any other type returns null.
                when (type) {
                    "image" -> {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    }
                    "video" -> {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    }
                    "audio" -> {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }
                    else -> return null
                }
                selection = "_id=?"
                selectionArgs = arrayOf(documentIdParts[1])
                return getDataColumn(context, contentUri, selection, selectionArgs)
            }
        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            if (isGooglePhotosUri(uri))
                return uri.lastPathSegment
            return getDataColumn(context, uri, null, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true))
            return uri.path
        return null
    }

    private fun isDownloadsDocument(uri: Uri): Boolean =
        DOWNLOADS_DOCUMENT_AUTHORITY == uri.authority

    /**
     * Reads the "_data" column of the first matching row, or returns null if the query gives no
     * cursor or no rows; the cursor is closed in finally, also when the query or the read throws.
     */
    private fun getDataColumn(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
        var cursor: Cursor? = null
        val column = "_data"
        val projection = arrayOf(
                column
        )
        try {
            cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs,
                    null)
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider has no
                // "_data" column.
                val columnIndex = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(columnIndex)
            }
        } finally {
            if (cursor != null)
                cursor.close()
        }
        return null
    }

    private const val MEDIA_DOCUMENTS_AUTHORITY = "com.android.providers.media.documents"
    private const val GOOGLE_PHOTOS_AUTHORITY = "com.google.android.apps.photos.content"
    private const val DOWNLOADS_DOCUMENT_AUTHORITY = "com.android.providers.downloads.documents"
    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
}
