/*
 * Holds one read-only record of a network, ad type, versions, thread count, per-thread details and
 * log lines.
 */
package com.cleversolutions.internal

import androidx.annotation.Keep

@Keep
internal class ANRInfo(
    val network: String,
    val adType: Int,
    val wakingT: Int,
    val casV: String,
    val appV: String,
    val totalTh: Int,
    val threads: ArrayList<ANRThreadInfo>,
    val log: Array<String>,
) {
    /**
     * One thread's name, state and stack lines.
     */
    @Keep
    class ANRThreadInfo(
        val name: String,
        val state: String,
        val stack: Array<String>
    )
}
