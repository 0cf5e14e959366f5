package com.cleversolutions.internal.mediation

import androidx.annotation.WorkerThread

/**
 * Request state of an agent or a bidding unit.
 * Status codes: 0 ready, 1 request in flight, 2 timeout, 3 failed and waiting out a delay,
 * 4 and 6 errors, 5 no adapter, 7 and 8 skipped or ignored.
 * A failure with a negative delay waits out a back-off that starts at 10 s and grows by a fifth
 * after each such failure, up to 5 minutes; a success resets it.
 */
abstract class MediationAgentBase {
    var currStatus = 0
        internal set

    /** Start of the request in flight, or the earliest time of the next request. */
    private var requestTime = 0L
    private var retryDelay = INITIAL_RETRY_DELAY

    /**
     * Milliseconds since the request began, or 0 when no request is timed.
     */
    val lastResponseTime: Long
        get() {
            val time = requestTime
            val now = System.currentTimeMillis()
            // A future time is a pending back-off, not a request, so it reads 0, as does 0 itself.
            return if (time in 1..now) now - time else 0L
        }

    /**
     * Status 4 and above blocks requests until something sets the status below 4. Below 4, only
     * requestTime has to pass.
     */
    open val isRequestAllowed: Boolean
        get() = currStatus < 4 && requestTime <= System.currentTimeMillis()

    @WorkerThread
    open fun beginRequest() {
        currStatus = 1
        requestTime = System.currentTimeMillis()
    }

    @WorkerThread
    open fun onRequestSuccess() {
        currStatus = 0
        requestTime = 0L
        retryDelay = INITIAL_RETRY_DELAY
    }

    @WorkerThread
    internal open fun onRequestTimeout() {
        currStatus = 2
        // No back-off after a timeout. requestTime 0 allows a new request at once.
        requestTime = 0L
    }

    @WorkerThread
    internal open fun onRequestFailed(delay: Long, newStatus: Int) {
        currStatus = newStatus
        requestTime = System.currentTimeMillis() + if (delay < 0L) {
            // Negative delays wait 10 s, 12 s, 14.4 s, 17.28 s and so on, up to 300 s. A
            // non-negative delay is used as given and leaves the step unchanged.
            retryDelay.also { retryDelay = minOf(it + it / 5, MAX_RETRY_DELAY) }
        } else delay
    }

    private companion object {
        const val INITIAL_RETRY_DELAY = 10_000L
        const val MAX_RETRY_DELAY = 300_000L
    }
}
