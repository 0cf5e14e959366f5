/*
 * Declares read-only session counters for impressions, completions and clicks, plus their rates.
 */
package com.velvovik.mediation

interface AdCounter {
    val sessionDuration: Int
    val impressionCount: Int
    val completionCount: Int
    val completionRate: Float
    val clickCount: Int
    val clickRate: Float
    val isClickedLastAd: Boolean
}
