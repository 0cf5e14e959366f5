/*
 * Connects the FairBid SDK to CAS mediation. prepareSettings fills in the app id from mediation
 * info, and initMain passes CCPA and GDPR choices to FairBid and, by reflection, to the Facebook
 * SDK before starting FairBid on the main thread through run(). For each privacy flag, publisher
 * metadata takes precedence over the CAS settings. initBidding turns a format type into a
 * FairBidUnit for the matching placement id, and the adapter itself never holds a showable ad.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.fyber.FairBid
import com.fyber.FairBid.Settings
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.user.Gender
import com.fyber.fairbid.user.UserInfo
import java.util.Calendar

class FairBidAdapter : MediationAdapter("FairBid"), Runnable, CachedAd {

    override val versionAndVerify: String
        get() = getConstValue("com.fyber.FairBid","SDK_VERSION")

    override val requiredVersion: String
        get() = "3.18.0"

    override fun prepareSettings(info: MediationInfo) {
        // A manually set app id is kept; only a positive value from mediation info replaces an
        // empty one.
        if (appID.isEmpty()) {
            // Fall back to the app id from mediation info if not set
            val defaultAppId = info.getInt("appId", 120554, 0)
            if (defaultAppId > 0)
                appID = defaultAppId.toString()
        }
    }

    override fun initMain() {
        // Without an app id FairBid cannot be configured, so initialization fails at once.
        if (appID.isEmpty()) {
            onInitialized(false, "App Id is empty")
            return
        }
        val activity = contextService.activity
        // Metadata "0" allows sale and any other string means do-not-sell. Without metadata, CAS
        // status 0 leaves Facebook untouched, 2 allows sale and any other nonzero value opts out.
        getMetaData("FB_ccpa")?.let {
            // Facebook Network: value 1==do not sell
            applyFacebookDataProcessing(it != "0")
        } ?: run {
            // Sync with CAS Targeting options if ccpa not set by publisher manually.
            val ccpa = settings.ccpaStatus
            if (ccpa != 0)
                applyFacebookDataProcessing(ccpa != 2)
        }
        // Same mapping for FairBid, written as an IAB US privacy string: "0" gives 1NNN and
        // anything else gives 1NYN.
        getMetaData("F_ccpa")?.let {
            // FairBid Network: value 1==do not sell
            UserInfo.setIabUsPrivacyString(if (it == "0") "1NNN" else "1NYN", activity)
        } ?: run {
            // Sync with CAS Targeting options if ccpa not set by publisher manually.
            val ccpa = settings.ccpaStatus
            if (ccpa != 0)
                UserInfo.setIabUsPrivacyString(if (ccpa == 2) "1NNN" else "1NYN", activity)
        }
        // Only metadata "1" grants consent. From CAS settings, 0 leaves consent unset, 1 grants it
        // and other values deny it.
        getMetaData("F_gdpr")?.let {
            // FairBid Network: value 1==consent given
            UserInfo.setGdprConsent(it == "1", activity)
        } ?: run {
            // Sync with CAS Targeting options if gdpr not set by publisher manually.
            val gdpr = settings.userConsent
            if (gdpr != 0)
                UserInfo.setGdprConsent(gdpr == 1, activity)
        }
        // An already started FairBid is reused. Otherwise this adapter is passed as a Runnable to
        // CASHandler.main, so run() does the start.
        if (FairBid.hasStarted()) onInitialized(true, "")
        else CASHandler.main(this)
    }

    override fun run() {
        try {
            // Auto requesting is disabled so that FairBid does not fetch ads on its own.
            val options = FairBid.configureForAppId(appID).disableAutoRequesting()
            if (settings.debugMode)
                options.enableLogs()
            options.start(contextService.activity)
        } catch (e: Throwable) {
            onInitialized(false, "$e")
            return
        }
        // User info is best effort: a failure here only logs a warning, and initialization still
        // succeeds.
        try {
            // Pass CAS targeting options to FairBid user info
            val targeting = CAS.targetingOptions
            if (targeting.gender == 1)
                UserInfo.setGender(Gender.MALE)
            else if (targeting.gender == 2)
                UserInfo.setGender(Gender.FEMALE)
            targeting.location?.let { UserInfo.setLocation(it) }
            // The birth date is estimated as today minus age years, with month and day cleared; an
            // age of 0 or below sends none.
            if (targeting.age > 0) {
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.YEAR, -targeting.age)
                calendar.clear(Calendar.MONTH)
                calendar.clear(Calendar.DAY_OF_MONTH)
                UserInfo.setBirthDate(calendar.time)
            }
        } catch (e: Throwable) {
            try {
                warning("Set User info failed: $e")
            } catch (warningError: Throwable) {
                onInitialized(false, "$warningError")
                return
            }
        }
        // If the success callback itself throws, initialization is reported again as failed with
        // that exception text.
        try {
            onInitialized(true, "")
        } catch (e: Throwable) {
            onInitialized(false, "$e")
        }
    }

    /**
     * Reflection lets the adapter run without the Facebook SDK; a missing class or method is
     * silently ignored. Do-not-sell sets the LDU option, otherwise an empty option list is passed.
     */
    private fun applyFacebookDataProcessing(doNotSell: Boolean) {
        try {
            val dataProcessingMethod = Class.forName("com.facebook.ads.internal.settings.AdInternalSettings")
                .getMethod("setDataProcessingOptions", Array<String>::class.java, Integer.TYPE, Integer.TYPE)
            if (doNotSell) dataProcessingMethod.invoke(null, arrayOf("LDU"), 0, 0)
            else dataProcessingMethod.invoke(null, emptyArray<String>(), 0, 0)
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Debug mode switches FairBid debug logging and automation logging together.
     */
    override fun onDebugModeChanged(newValue: Boolean) {
        Logger.setDebugLogging(newValue)
        if (newValue) Logger.enableAutomationLogging()
        else Logger.disableAutomationLogging()
    }

    override fun onMuteAdSoundsChanged(newValue: Boolean) {
        Settings.setMuted(newValue)
    }

    override fun show(request: MediationRequest?): AdDisplay {
        throw NotImplementedError()
    }

    /**
     * Always false: this CachedAd never offers an ad itself, and loading and showing go through
     * the agents of FairBidUnit.
     */
    override fun isAvailable(): Boolean = false

    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        // Judging by the id keys, type 1 is banner, 2 is interstitial and 4 is rewarded; any other
        // type gets no unit.
        val id = when (type) {
            1 -> {
                // The medium rectangle size is refused, so that request gets no unit.
                if (size == AdSize.MEDIUM_RECTANGLE) {
                    warning("Not supported Medium Rectangle")
                    return null
                } else info.getInt("banner_Id", 349779, 0)
            }
            2 -> info.getInt("inter_Id", 349780, 0)
            4 -> info.getInt("reward_Id", 349783, 0)
            else -> return null
        }
        // An id of 0 means no placement is configured for this format.
        return if (id == 0) null else FairBidUnit(type, info, id)
    }
}
