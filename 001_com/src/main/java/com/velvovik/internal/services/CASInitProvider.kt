package com.velvovik.internal.services

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * ContentProvider that starts the CAS session setup on a background thread
 * when the application process is created.
 */
class CASInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // Only an Application context is used; any other context leaves setup to a later path, and
        // true is still returned so provider creation never fails.
        val app = context as? Application ?: return true
        // Init on background thread to avoid blocking the main thread.
        Thread { initSdk(app) }.start()
        return true
    }

    private fun initSdk(app: Application) {
        // Skip when the session is already initialized.
        if (Session.appContext != null) return

        // The context service is created before it is published, so readers of Session never see a
        // half-built service.
        val contextService = Session.createContextService(app)
        Session.setContextService(contextService)
    }

    // Required ContentProvider stubs (no-op)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
