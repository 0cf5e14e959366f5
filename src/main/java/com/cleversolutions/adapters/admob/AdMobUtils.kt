/*
 * Builds AdMob ad requests that carry the agent's consent, CCPA and location targeting, and maps
 * mediation banner sizes to AdMob sizes. For both privacy flags, metadata keys take precedence
 * over the global ad settings.
 */
package com.cleversolutions.adapters.admob

import android.os.Bundle
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.CCPAStatus
import com.cleversolutions.ads.ConsentStatus
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.ContextService
import com.cleversolutions.ads.mediation.MediationAgent
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest

@MainThread
private fun MediationAgent.buildAdRequest(): AdRequest {
    val builder = AdRequest.Builder()
    val networkExtras = Bundle()

    var applyRdp = false
    val gdpr = getMetaData("AM_gdpr")
    // Metadata "0" or, without metadata, DENIED consent adds npa=1; any other value leaves it out.
    if (gdpr != null) {
        if (gdpr == "0") networkExtras.putString("npa", "1")
    } else if (adSettings.userConsent == ConsentStatus.DENIED) {
        networkExtras.putString("npa", "1")
    }

    val ccpa = getMetaData("AM_ccpa")
    if (ccpa != null) {
        if (ccpa != "0") applyRdp = true
    } else if (adSettings.ccpaStatus == CCPAStatus.OPT_OUT_SALE) applyRdp = true
    // rdp is set by any metadata other than "0" or, without metadata, by OPT_OUT_SALE; the extras
    // bundle is attached even when empty.
    if (applyRdp) networkExtras.putInt("rdp", 1)
    builder.addNetworkExtrasBundle(AdMobAdapter::class.java, networkExtras)

    val location = CAS.targetingOptions.location
    if (location != null) {
        builder.setLocation(location)
    }

    return builder.build()
}

fun toAdMobSize(size: AdSize, service: ContextService) = when {
    // BANNER is tested before isAdaptive, and any unlisted size falls back to BANNER.
    size == AdSize.BANNER -> com.google.android.gms.ads.AdSize.BANNER
    size.isAdaptive -> com.google.android.gms.ads.AdSize
        .getCurrentOrientationAnchoredAdaptiveBannerAdSize(service.context, size.width)
    size == AdSize.LEADERBOARD -> com.google.android.gms.ads.AdSize.LEADERBOARD
    size == AdSize.MEDIUM_RECTANGLE -> com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE
    else -> com.google.android.gms.ads.AdSize.BANNER
}

/**
 * Builds a new request on every read.
 */
val MediationAgent.adRequest: AdRequest
    @MainThread
    get() = buildAdRequest()
