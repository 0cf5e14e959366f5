/*
 * Starts the FairBid SDK for mediation and creates bidding units for banner, interstitial and
 * rewarded placements. prepareSettings fills appID, and initMain stops without it. initMain then
 * applies privacy signals and either reports success at once, if the SDK has already started, or
 * hands run to CASHandler.main. run starts the SDK with auto requesting disabled, copies targeting
 * options into UserInfo, and reports the result through onInitialized. initBidding maps each ad
 * type to a placement id and wraps it in FairBidBiddingUnit.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.CCPAStatus
import com.cleversolutions.ads.ConsentStatus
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

    /**
     * Debug mode switches debug logging and automation logging on or off together.
     */
    override fun onDebugModeChanged(debug: Boolean) {
        Logger.setDebugLogging(debug)
        if (debug) Logger.enableAutomationLogging()
        else Logger.disableAutomationLogging()
    }

    override fun getVersionAndVerify() = getConstValue("com.fyber.FairBid", "SDK_VERSION")

    override fun getRequiredVersion() = "3.18.0"

    override fun prepareSettings(info: MediationInfo) {
        // An existing appID is kept. Otherwise the settings value or its default is used, and a
        // value of zero or below leaves appID empty, so verification and initMain fail.
        if (appID.isEmpty()) {
            val appId = info.getInt("appId", 120554)
            if (appId > 0) appID = appId.toString()
        }
    }

    override fun getVerifyError(): String {
        return if (appID.isEmpty()) "App Id is empty"
        else ""
    }

    /**
     * Looks up the data processing setter by reflection, so the class only has to exist at run
     * time. Any failure, including a missing class, is swallowed.
     */
    private fun setLimitedDataProcessing(value: Boolean) {
        try {
            val method = Class.forName("com.facebook.ads.internal.settings.AdInternalSettings")
                .getMethod("setDataProcessingOptions", Array<String>::class.java, Integer.TYPE, Integer.TYPE)
            if (value) {
                // With the flag set, "LDU" is passed with two zeros; otherwise an empty array.
                method.invoke(null, arrayOf("LDU"), 0, 0)
            } else {
                method.invoke(null, emptyArray<String>(), 0, 0)
            }
        } catch (ignored: Throwable) {
        }
    }

    override fun initMain() {
        if (appID.isEmpty()) {
            onInitialized(false, "App Id is empty")
            return
        }

        val contextService = contextService
        val activity = contextService.activity

        // FB CCPA
        val fbCCPA = getMetaData("FB_ccpa")
        // The FB_ccpa meta data value wins: anything but "0" limits processing. Without it, a
        // defined CCPA status limits processing unless it is OPT_IN_SALE, and UNDEFINED changes
        // nothing.
        if (fbCCPA != null) setLimitedDataProcessing(fbCCPA != "0")
        else settings.ccpaStatus.takeIf { it != CCPAStatus.UNDEFINED }?.also {
            setLimitedDataProcessing(it != CCPAStatus.OPT_IN_SALE)
        }

        // F CCPA
        val fCCPA = getMetaData("F_ccpa")
        // Same order for the US privacy string: OPT_IN_SALE, or an F_ccpa value of "0", passes
        // "1NNN", and any other defined value passes "1NYN".
        if (fCCPA == null) {
            settings.ccpaStatus.takeIf { it != CCPAStatus.UNDEFINED }?.also {
                UserInfo.setIabUsPrivacyString(if (it == CCPAStatus.OPT_IN_SALE) "1NNN" else "1NYN", activity)
            }
        } else {
            UserInfo.setIabUsPrivacyString(if (fCCPA == "0") "1NNN" else "1NYN", activity)
        }

        // F GDPR
        val fGDPR = getMetaData("F_gdpr")
        // Consent is granted only for ACCEPTED, or for an F_gdpr value of exactly "1"; any other
        // meta data value denies it.
        if (fGDPR == null) {
            settings.userConsent.takeIf { it != ConsentStatus.UNDEFINED }?.also {
                UserInfo.setGdprConsent(it == ConsentStatus.ACCEPTED, activity)
            }
        } else {
            UserInfo.setGdprConsent(fGDPR == "1", activity)
        }

        // If the SDK was already started, success is reported right away; otherwise run is
        // scheduled through CASHandler.main.
        if (FairBid.hasStarted()) onInitialized(true, "")
        else CASHandler.main(this)
    }

    override fun run() {
        try {
            // If start fails, failure is reported and the method returns before user info is
            // touched.
            val builder = FairBid.configureForAppId(appID).disableAutoRequesting()
            if (settings.debugMode) builder.enableLogs()
            builder.start(contextService.activity)
        } catch (e: Throwable) {
            onInitialized(false, e.toString())
            return
        }

        try {
            // Set User info
            val targeting = CAS.targetingOptions
            // Gender 1 maps to male and 2 to female; any other value leaves gender unset.
            if (targeting.gender == 1) UserInfo.setGender(Gender.MALE)
            else if (targeting.gender == 2) UserInfo.setGender(Gender.FEMALE)
            targeting.location?.also { UserInfo.setLocation(it) }
            if (targeting.age > 0) {
                Calendar.getInstance().apply {
                    // The birth date is the current date minus age years, with month and day
                    // cleared; for example, age 30 gives the calendar thirty years back.
                    add(Calendar.YEAR, -targeting.age)
                    // Clear month and day so every age check uses a consistent value.
                    clear(Calendar.MONTH)
                    clear(Calendar.DAY_OF_MONTH)
                }.also { UserInfo.setBirthDate(it.time) }
            }
        } catch (e: Throwable) {
            // A targeting failure only logs a warning, and initialization still succeeds unless
            // the warning call itself throws.
            try {
                warning("Set User info failed: $e")
            } catch (e: Throwable) {
                onInitialized(false, e.toString())
                return
            }
        }

        try {
            onInitialized(true, "")
        } catch (e: Throwable) {
            onInitialized(false, e.toString())
        }
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        Settings.setMuted(muted)
    }

    override fun initBidding(
        type: Int, info: MediationInfo, size: AdSize?
    ): BiddingUnit? {
        // Each ad type falls back to its own default placement id. Medium rectangle banners and
        // other ad types return no unit, and so does a placement of 0 from the settings.
        val placement = when (type) {
            AdTypeFlags.Banner -> {
                if (size == AdSize.MEDIUM_RECTANGLE) {
                    warning("Not supported Medium Rectangle")
                    return null
                }
                info.getInt("banner_Id", 349779)
            }
            AdTypeFlags.Interstitial -> info.getInt("inter_Id", 349780)
            AdTypeFlags.Rewarded -> info.getInt("reward_Id", 349783)
            else -> return null
        }
        if (placement == 0) return null

        return FairBidBiddingUnit(type, info, placement)
    }

    override fun isAvailable(): Boolean = false

    override fun show(request: MediationRequest?): AdDisplay {
        throw NotImplementedError()
    }
}
