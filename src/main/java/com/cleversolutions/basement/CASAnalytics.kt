/*
 * Forwards analytics events to a single replaceable handler. getDefaultFirebaseHandler tries to
 * build a Firebase-backed handler and returns null if the library is absent or fails to construct.
 * log and logError drop events while handler is null and write a debug note only in native debug
 * mode.
 */
package com.cleversolutions.basement

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.cleversolutions.internal.FirebaseAnalyticsHandler
import com.cleversolutions.internal.mediation.AdapterRegistry

object CASAnalytics {
    fun interface Handler {
        fun log(eventName: String, content: Bundle)
    }

    var handler: Handler? = null

    /**
     * Does not assign handler; the caller must store the result. Missing classes are reported only
     * in debug mode, while any other Throwable is always logged as an error.
     */
    fun getDefaultFirebaseHandler(context: Context): Handler? {
        return try {
            FirebaseAnalyticsHandler(context)
        } catch (e: NoClassDefFoundError) {
            if (AdapterRegistry.isNativeDebugMode) Log.d("CAS", "Firebase Analytics Not Found.")
            null
        } catch (e: ClassNotFoundException) {
            if (AdapterRegistry.isNativeDebugMode) Log.d("CAS", "Firebase Analytics Not Found.")
            null
        } catch (e: Throwable) {
            Log.e("CAS", "Catch Initialize Firebase Analytics error:" + e.javaClass.name, e)
            null
        }
    }

    fun log(eventName: String, content: Bundle) {
        // Copies handler into a local once, so the null check and the call use the same instance.
        val current = handler
        if (current != null) {
            current.log(eventName, content)
        } else if (AdapterRegistry.isNativeDebugMode) {
            Log.d("CAS", "Analytics message [$eventName] was not sent. CASAnalytics.handler not specified.")
        }
    }

    fun logError(ad: String, action: String, error: String) {
        val current = handler
        if (current == null) {
            if (AdapterRegistry.isNativeDebugMode) {
                Log.d("CAS", "Analytics message [CAS_Fail] was not sent. CASAnalytics.handler not specified.")
            }
            return
        }
        // The error is sent as event "CAS_Fail" with keys "ad", "action" and "msg".
        val bundle = Bundle()
        bundle.putString("ad", ad)
        bundle.putString("action", action)
        bundle.putString("msg", error)
        current.log("CAS_Fail", bundle)
    }
}
