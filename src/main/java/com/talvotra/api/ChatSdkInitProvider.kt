/*
 * Runs SDK initialization automatically when the app process creates this provider, by passing the
 * provider's context to ChatManager.init. All data operations are stubs.
 */
package com.talvotra.api

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log

/**
 * ContentProvider to handle running initialization code without the user actually having to interact with the library,
 * i.e. without them having to call init explicitly.
 */
class ChatSdkInitProvider : ContentProvider() {

    /**
     * Android calls a provider's onCreate before Application.onCreate, so init runs early;
     * returning true reports a successful load.
     */
    override fun onCreate(): Boolean {
        Log.i("ChatSdkInitProvider", "Initializing...")
        ChatManager.init(context!!)
        return true
    }

    /**
     * Queries return null and delete or update report zero rows, because no data is exposed.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
