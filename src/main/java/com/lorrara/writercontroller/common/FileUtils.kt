package com.lorrara.writercontroller.common

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns

object FileUtils {
    /** The local path of a file or content Uri, such as the local Uri of a finished download. */
    @JvmStatic
    fun getPath(context: Context, uri: Uri): String =
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            query(context, uri, MediaStore.MediaColumns.DATA) ?: ""
        } else {
            uri.path ?: ""
        }

    /** The name of the file that a Uri names: its display name for content, else its last segment. */
    @JvmStatic
    fun getFileName(context: Context, uri: Uri): String =
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            query(context, uri, OpenableColumns.DISPLAY_NAME) ?: ""
        } else {
            uri.lastPathSegment ?: ""
        }

    private fun query(context: Context, uri: Uri, column: String): String? =
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
}
