package com.cleversolutions.ads.mediation

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context

/**
 * Object for obtaining necessary information from [Context] variables.
 *
 * @see [Context]
 */
interface ContextService {

    /**
     * Returns the [Activity].
     * If a valid [Activity] instance cannot be retrieved, an [ActivityNotFoundException] will be thrown.
     */
    val activity: Activity
        get() = activityOrNull ?: throw ActivityNotFoundException()

    /**
     * Returns the [Activity] or null if it cannot be found.
     */
    val activityOrNull: Activity?

    /**
     * Returns the context. If the context cannot be found, it may return null.
     */
    val contextOrNull: Context?

    /**
     * Returns the context. If the context cannot be found, it may throw an [ActivityNotFoundException].
     */
    val context: Context
        get() = contextOrNull ?: throw ActivityNotFoundException()

    /**
     * Returns the [context] if it is an [Application],
     * otherwise the application of the [activity].
     * If the context cannot be found, it may throw an [ActivityNotFoundException].
     */
    val application: Application
        get() {
            // Reading context once keeps a single lookup; if it is not an Application, the
            // activity getter is used, which throws ActivityNotFoundException when no activity is
            // available.
            val context = context
            // An Application context is returned as is; any other context, such as an Activity,
            // falls back to the current activity's application.
            return if (context is Application) context else activity.application
        }

}
