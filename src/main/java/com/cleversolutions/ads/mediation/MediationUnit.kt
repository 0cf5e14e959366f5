/*
 * Tracks one ad unit's request state as an int status code plus a request time. After an error,
 * that time is moved into the future and acts as the earliest time of the next request.
 * beginRequest stamps the start, success sets code 0, a timeout sets 4 and failures usually set 3.
 * isRequestAllowed checks both the code and the time. Ad type and unit updates go through an
 * optional AgentsManager held in a property delegate.
 */
package com.cleversolutions.ads.mediation

import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.PriceAccuracy
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.MediationUtils
import com.cleversolutions.internal.PropertyDelegate
import com.cleversolutions.internal.mediation.AgentsManager
import com.cleversolutions.internal.mediation.DefaultMediationInfo
import com.cleversolutions.internal.services.AdapterService
import com.cleversolutions.internal.services.Statistics
import kotlin.math.min

/**
 * Base information about the state of an Ad unit.
 *
 * @param networkInfo Info of the mediation network.
 */

abstract class MediationUnit(
        var networkInfo: MediationInfo
) : AdStatusHandler {

    constructor(net: String) : this(DefaultMediationInfo(net))

    private val managerDelegate = PropertyDelegate<AgentsManager?>(null)

    internal var manager by managerDelegate

    private var requestTime: Long = 0
    /**
     * Starts from a value derived from CAS.settings and only grows in setErrorDelay; this class
     * never resets it.
     */
    private var retryDelay = MediationUtils.initialRetryDelay(CAS.settings)

    var statusCode = 0
        internal set

    override val adType: AdType
        get() {
            return manager?.adType ?: AdType.None
        }

    override val network: String
        get() {
            return networkInfo.net
        }

    override val identifier: String
        get() {
            return networkInfo.identifier
        }

    override val creativeIdentifier: String?
        get() {
            return null
        }

    final override val status: String
        get() {
            return MediationUtils.statusName(statusCode)
        }

    override val versionInfo: String
        get() {
            return try {
                AdapterService.findAdapter(network)?.versionAndVerify ?: ""
            } catch (ignored: Throwable) {
                ""
            }
        }

    final override var error = ""

    @PriceAccuracy
    final override var priceAccuracy = 0

    // Switches between status codes 1 and 7, resets 8 and sets 8 otherwise
    override fun toggleIgnoreMode() {
        // For code 8, setErrorDelay with delay 0 sets code 0 and clears the request time, so the
        // unit can be requested at once.
        when (statusCode) {
            1 -> statusCode = 7
            7 -> statusCode = 1
            8 -> setErrorDelay("", 0)
            else -> statusCode = 8
        }
        // The manager is told after every toggle so it sees the new code; nothing happens when no
        // manager is set.
        manager?.updateUnit(this)
    }

    final override val impressionDepth: Int
        get() {
            return Statistics.impressionDepth()
        }

    final override val lifetimeRevenue: Double
        get() {
            // Divides the stored total by 1,000,000, so 2500000 becomes 2.5.
            return Statistics.lifetimeRevenue() / 1000000.0
        }

    internal val lastResponseTime: Long
        get() {
            return when {
                // After a failure requestTime lies in the future, so this value stays negative
                // until that time passes.
                requestTime > 0 -> System.currentTimeMillis() - requestTime
                else -> 0
            }
        }

    internal open fun isRequestAllowed(): Boolean {
        // Code 3 with a future requestTime blocks until that time; codes 4 and above always block.
        return statusCode < 4 && requestTime < System.currentTimeMillis()
    }

    @WorkerThread
    open fun beginRequest() {
        statusCode = 2
        requestTime = System.currentTimeMillis()
        error = ""
    }

    @WorkerThread
    open fun onRequestSuccess() {
        statusCode = 0
        error = ""
    }

    @WorkerThread
    internal open fun onRequestTimeout() {
        statusCode = 4
    }

    @WorkerThread
    internal open fun onRequestFailed(message: String, errorCode: Int, delay: Long) {
        // Code 2 waits 10 s and codes 6 and 1004 wait 6 minutes whatever delay is passed; other
        // codes use the caller's delay, where a negative value means backoff and 0 means no wait.
        val defDelay = when (errorCode) {
            2 -> 10000L
            6,
            1004 -> 360000L
            else -> delay
        }
        setErrorDelay(message, defDelay)
    }

    @WorkerThread
    internal open fun setErrorDelay(message: String, delay: Long) {
        when {
            // The current retryDelay is applied before it grows, so the first backoff waits the
            // initial value.
            delay < 0 -> {
                error = message
                statusCode = 3
                // Grow the retry delay by a fifth, up to 5 minutes
                requestTime = System.currentTimeMillis() + retryDelay
                // Starting from 10000 ms this gives 12000, then 14400; integer division keeps it a
                // Long.
                retryDelay = min(retryDelay / 5 + retryDelay, 300000L)
            }
            // The error message is left unchanged here, and a new request is allowed at once.
            delay == 0L -> {
                statusCode = 0
                requestTime = 0
            }
            else -> {
                // A positive delay waits a fixed time and leaves retryDelay unchanged.
                error = message
                statusCode = 3
                requestTime = System.currentTimeMillis() + delay
            }
        }
    }
}
