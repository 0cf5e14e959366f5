package com.cleversolutions.internal

import android.util.Log
import com.cleversolutions.internal.mediation.AdapterRegistry

/**
 * The SDK's logger: debug and verbose lines only in debug mode, warnings and errors always.
 */
internal object DebugLog {
    private const val TAG = "CAS"

    /**
     * Verbose and debug lines are dropped unless native debug mode is on.
     */
    fun v(message: String) {
        if (AdapterRegistry.isNativeDebugMode) Log.v(TAG, message)
    }

    fun d(message: String) {
        if (AdapterRegistry.isNativeDebugMode) Log.d(TAG, message)
    }

    /**
     * log and logInfo both log at debug level, so they also depend on debug mode.
     */
    fun log(message: String) = d(message)

    fun logInfo(message: String) = d(message)

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(message: String, error: Throwable? = null) {
        Log.e(TAG, message, error)
    }

    fun error(message: String, error: Throwable) = e(message, error)

    fun logError(message: String, error: Throwable) = e(message, error)

    fun catchIt(message: String, error: Throwable) = e("Catched $message", error)

    /**
     * Reads a value that the SDK cannot work without; a failing read is logged and gives "".
     */
    fun getRequiredProperty(name: String, getter: () -> String?): String = try {
        // A getter that returns null gives "" like a failing one, but without a log line.
        getter() ?: ""
    } catch (e: Throwable) {
        logError(name, e)
        ""
    }

    /**
     * The message gets the "Catched " prefix. With the default empty message, the log line is just
     * that prefix.
     */
    fun Throwable.printCatched(message: String = "") = e("Catched $message", this)

    fun String.printE() = e(this)

    fun String.printIfDebug() = d(this)
}
