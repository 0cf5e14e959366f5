package com.velvovik.internal.services

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.cleversolutions.internal.ServiceContext

/**
 * ContentProvider that attaches the application to the SDK on a background thread
 * when the application process is created.
 */
class CASInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // The application of the provider's context is used; without one, setup is left to a later
        // path, and true is still returned so provider creation never fails.
        val app = context?.applicationContext as? Application ?: return true
        // Init on background thread to avoid blocking the main thread.
        Thread { initSdk(app) }.start()
        return true
    }

    private fun initSdk(app: Application) {
        // Skip when the application is already attached.
        if (ServiceContext.contextOrNull != null) return
        ServiceContext.attach(app)
    }

    // Required ContentProvider stubs (no-op)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
