/*
 * Wraps a Boolean-returning function as a cancellable job: each run invokes it only while active,
 * and a false result deactivates it. Assigning a handler reactivates it, and cancel removes
 * pending callbacks only once.
 */
package com.velvovik.sdk.base

import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean

abstract class CASRepetitiveJob : (() -> Boolean), CASJob {

    private val active = AtomicBoolean(true)

    final override val isActive: Boolean
        get() = active.get()

    final override var thread: Handler? = null
        set(value) {
            field = value
            active.set(true)
        }

    override fun run() {
        if (!active.get()) return

        if (!invoke()) {
            active.set(false)
        }
    }

    final override fun cancel() {
        if (active.getAndSet(false)) {
            thread?.removeCallbacks(this)
        }
    }
}
