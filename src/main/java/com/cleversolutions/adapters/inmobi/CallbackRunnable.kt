/*
 * Wraps a Kotlin function so it can be posted wherever a Java Runnable is required.
 */
package com.cleversolutions.adapters.inmobi

internal class CallbackRunnable(private val callback: () -> Unit) : Runnable {

    override fun run() {
        callback.invoke()
    }
}
