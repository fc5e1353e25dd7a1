/*
 * Exposes a content provider whose calls and queries all yield null, whose deletes and updates
 * report zero rows, and whose onCreate returns false.
 */
package cn.calviria.app.avc

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

/**
 * Stub content provider; every operation returns an empty result.
 */
class PangleProviderStub : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    /**
     * Returning false tells the platform that the provider did not load successfully.
     */
    override fun onCreate(): Boolean = false
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
