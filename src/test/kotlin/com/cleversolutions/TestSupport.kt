package com.cleversolutions

import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * Runs the main looper, and lets the SDK's worker threads run, until [condition] holds or
 * [timeoutMs] of real time pass. Each step advances the clock by [stepMs], so delayed tasks and
 * timeouts of the SDK fire as the clock moves.
 */
fun idleUntil(timeoutMs: Long = 10_000, stepMs: Long = 100, condition: () -> Boolean): Boolean {
    // The deadline is real time. The simulated clock moves stepMs for each loop, however long the
    // loop takes.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) return false
        shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS)
        // Gives background threads real time to post their results to the main looper.
        Thread.sleep(10)
    }
    return true
}

/** Records what the app's callbacks see. */
class Events : AdCallback, AdLoadCallback {
    /**
     * Tests compare these exact strings, so the formats here must match their assertions.
     */
    val list = ArrayList<String>()
    override fun onShown(ad: AdStatusHandler) { list.add("shown ${ad.network}") }
    override fun onShowFailed(message: String) { list.add("show failed $message") }
    override fun onComplete() { list.add("complete") }
    override fun onClosed() { list.add("closed") }
    override fun onAdLoaded(type: AdType) { list.add("loaded $type") }
    override fun onAdFailedToLoad(type: AdType, error: String?) { list.add("failed $type $error") }
}
