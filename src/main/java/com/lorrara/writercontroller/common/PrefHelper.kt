/*
 * Wraps one private SharedPreferences file. Each write uses apply, so readers of the file see the
 * change at once while it is saved to disk in the background. Missing keys read as empty strings
 * or zero.
 */
package com.lorrara.writercontroller.common

import android.content.Context

/**
 * The stored login, the cafeteria last loaded, the firmware download in progress and the names
 * given to bound writers, kept in SharedPreferences.
 */
class PrefHelper(context: Context) {
    private val prefs = context.getSharedPreferences("writer_controller", Context.MODE_PRIVATE)

    val accessToken: String
        get() = prefs.getString(KEY_ACCESS_TOKEN, "") ?: ""

    /**
     * Reads 0 until a value has been stored.
     */
    var downloadId: Long
        get() = prefs.getLong(KEY_DOWNLOAD_ID, 0)
        set(value) = prefs.edit().putLong(KEY_DOWNLOAD_ID, value).apply()

    var downloadVersion: Long
        get() = prefs.getLong(KEY_DOWNLOAD_VERSION, 0)
        set(value) = prefs.edit().putLong(KEY_DOWNLOAD_VERSION, value).apply()

    var downloadFile: String
        get() = prefs.getString(KEY_DOWNLOAD_FILE, "") ?: ""
        set(value) = prefs.edit().putString(KEY_DOWNLOAD_FILE, value).apply()

    /**
     * All three values go in one edit, so they are saved together.
     */
    fun login(username: String, accessToken: String, refreshToken: String) {
        prefs.edit()
            .putString(KEY_USERNAME, username)
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .apply()
    }

    /**
     * Removes the same three keys; the cafeteria id, the download fields and the writer names
     * survive logout.
     */
    fun logout() {
        prefs.edit().remove(KEY_USERNAME).remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).apply()
    }

    /**
     * Depends only on the stored access token being non-empty.
     */
    fun isLogin() = accessToken.isNotEmpty()

    fun getUsername(): String = prefs.getString(KEY_USERNAME, "") ?: ""

    fun getCafeteriaId() = prefs.getInt(KEY_CAFETERIA_ID, 0)

    fun setCafeteriaId(id: Int) = prefs.edit().putInt(KEY_CAFETERIA_ID, id).apply()

    /**
     * The key is writerName_ followed by code, so code A1 is stored under writerName_A1; saving
     * again for a code overwrites the name.
     */
    fun saveWriterName(code: String, name: String) = prefs.edit().putString(KEY_WRITER_NAME + code, name).apply()

    companion object {
        private const val KEY_USERNAME = "username"
        private const val KEY_ACCESS_TOKEN = "accessToken"
        private const val KEY_REFRESH_TOKEN = "refreshToken"
        private const val KEY_CAFETERIA_ID = "cafeteriaId"
        private const val KEY_DOWNLOAD_ID = "downloadId"
        private const val KEY_DOWNLOAD_VERSION = "downloadVersion"
        private const val KEY_DOWNLOAD_FILE = "downloadFile"
        private const val KEY_WRITER_NAME = "writerName_"
    }
}
