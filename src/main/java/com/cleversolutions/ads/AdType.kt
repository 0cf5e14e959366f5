package com.cleversolutions.ads

/**
 * Types of ads a manager loads and shows; each maps to one bit of [AdTypeFlags].
 */
enum class AdType {
    Banner,
    Interstitial,
    Rewarded,
    Native,
    None;

    /**
     * The when is exhaustive, so a new AdType constant fails to compile until it gets a branch
     * here.
     */
    fun toFlag(): Int = when (this) {
        Banner -> AdTypeFlags.Banner
        Interstitial -> AdTypeFlags.Interstitial
        Rewarded -> AdTypeFlags.Rewarded
        Native -> AdTypeFlags.Native
        None -> AdTypeFlags.None
    }
}
