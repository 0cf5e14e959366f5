/*
 * Forwards analytics events to a FirebaseAnalytics instance obtained from the given context, and
 * catches every failure from logging, so callers of log never see an exception.
 */
package com.cleversolutions.internal

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log

import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.google.firebase.analytics.FirebaseAnalytics

internal class FirebaseAnalyticsHandler(context: Context) : CASAnalytics.Handler {

    @SuppressLint("MissingPermission")
    private val analytics = FirebaseAnalytics.getInstance(context)

    override fun log(eventName: String, content: Bundle) {
        try {
            analytics.logEvent(eventName, content)
        } catch (e: ClassNotFoundException) {
            if (AdapterRegistry.isNativeDebugMode) {
                Log.d("CAS", "Firebase Analytics Not Found. $eventName ignored.")
            }
        } catch (e: Throwable) {
            Log.e("CAS", "Catch Analytics:" + e.javaClass.name, e)
        }
    }
}
