package com.cleversolutions.basement

import android.os.Handler

/**
 * A Runnable that also holds the Handler it is tied to, and can be cancelled.
 */
internal interface CASJob : Runnable {

    var thread: Handler?

    val isActive: Boolean

    fun cancel()
}
