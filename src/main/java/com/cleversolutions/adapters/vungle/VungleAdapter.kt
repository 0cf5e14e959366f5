/*
 * Connects the mediation framework to the Vungle SDK. It resolves the app, publisher and endpoint
 * IDs, initializes the SDK with options read from metadata, and sends privacy consent once init
 * succeeds. It also builds the banner, fullscreen and bidding agents. initMain fails at once when
 * appID is empty, so prepareSettings has to run first. The SDK answers through onSuccess or
 * onError on this same object. initBidding sets headerBiddingEnabled, which initMain reads, so
 * wrapper info is registered only when bidding was set up before initialization.
 */
package com.cleversolutions.adapters.vungle

import android.os.Build
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.CCPAStatus
import com.cleversolutions.ads.ConsentStatus
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.vungle.warren.InitCallback
import com.vungle.warren.Plugin
import com.vungle.warren.Vungle
import com.vungle.warren.VungleApiClient
import com.vungle.warren.VungleSettings
import com.vungle.warren.error.VungleException

class VungleAdapter() : MediationAdapter("Vungle"), InitCallback {

    /**
     * Reads the version name constant from the Vungle SDK's BuildConfig; initBidding falls back to
     * getRequiredVersion when this throws.
     */
    override fun getVersionAndVerify(): String {
        return getConstValue("com.vungle.warren.BuildConfig", "VERSION_NAME")
    }

    override fun getRequiredVersion(): String {
        return "6.10.1"
    }

    private var publisherId = "YOUR_VUNGLE_PUBLISHER_ID"
    private var endPointId = "YOUR_VUNGLE_ENDPOINT_ID"

    override fun prepareSettings(info: MediationInfo) {
        // Demo mode overrides appID and endPointId but not publisherId. Otherwise settings are
        // read only when appID or publisherId is empty, and each optString keeps the current value
        // when its key is absent.
        if (info.isDemo) {
            // Test AppId
            appID = "YOUR_VUNGLE_TEST_APP_ID"
            endPointId = "test"
        } else if (appID.isEmpty() || publisherId.isEmpty()) {
            // Load Required Settings
            with(info.readSettings()) {
                appID = optString("ApplicationID", appID)
                publisherId = optString("PublisherID", publisherId)
                endPointId = optString("EndPointID", endPointId)
            }
        }
    }

    override fun initMain() {
        if (appID.isEmpty()) {
            onInitialized(false, "App Id is empty")
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Production only since Android 5 (API 21) and above
            onInitialized(false, "Supported only for API versions 21 and above")
            return
        }
        val builder = VungleSettings.Builder()
        // Any value other than "0" opts out, so "1" or "true" both opt out and only "0" keeps
        // collection.
        getMetaData("V_aIDOpt")?.let { s ->
            // Opt out of Android Id collection
            builder.setAndroidIdOptOut(s != "0")
        }
        // A value that does not parse as a Long, such as "10MB", is skipped and the SDK default
        // stays.
        getMetaData("V_adSpace")?.toLongOrNull()?.let {
            // Set minimum free disk space to load an ad
            builder.setMinimumSpaceForAd(it)
        }
        getMetaData("V_initSpace")?.toLongOrNull()?.let {
            // Set minimum free disk space to initialize the sdk
            builder.setMinimumSpaceForInit(it)
        }
        // Disable automatic banner refresh
        builder.disableBannerRefresh()

        // Only initBidding sets this flag, so the wrapper is registered only if a bidding unit was
        // created before this call.
        if (headerBiddingEnabled) {
            // Marking CAS as wrapper mediation
            Plugin.addWrapperInfo(VungleApiClient.WrapperFramework.vunglehbs, "16.0.0")
        }
        // Initialize the SDK
        Vungle.init(appID, contextService.application, this, builder.build())
    }

    /**
     * For each privacy signal, metadata takes priority over the framework settings. The settings
     * are used only when the key is absent, and unknown settings leave the SDK untouched.
     */
    override fun onSuccess() {
        // Update consent information
        getMetaData("V_ccpa")?.let {
            // For CCPA only "0" opts in; "1" or "yes" both opt out.
            Vungle.updateCCPAStatus(if (it == "0") Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT)
        } ?: when (settings.ccpaStatus) {
            CCPAStatus.OPT_OUT_SALE -> Vungle.updateCCPAStatus(Vungle.Consent.OPTED_OUT)
            CCPAStatus.OPT_IN_SALE -> Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN)
            else -> {}
        }
        getMetaData("V_gdpr")?.let {
            // The GDPR key is read the other way round: only "1" opts in, so "0" or any other
            // value opts out.
            Vungle.updateConsentStatus(if (it == "1") Vungle.Consent.OPTED_IN else Vungle.Consent.OPTED_OUT, "1.0")
        } ?: when (settings.userConsent) {
            ConsentStatus.ACCEPTED -> Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0")
            ConsentStatus.DENIED -> Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0")
            else -> {}
        }

        // Initialization complete
        onInitializeDelayed(1000)
    }

    override fun onAutoCacheAdAvailable(placementId: String?) {}

    /**
     * A configuration error schedules another initMain on CASHandler after a 20000 delay, but
     * failure is still reported for this attempt. Any other error only reports failure.
     */
    override fun onError(throwable: VungleException?) {
        try {
            // Re-init if configuration error.
            if (throwable?.exceptionCode == VungleException.CONFIGURATION_ERROR) {
                CASHandler.post(20000L) {
                    // Recall initialization
                    initMain()
                }
            }
            onInitialized(false, throwable?.localizedMessage ?: "Unknown error")
        } catch (e: ClassCastException) {
            // A ClassCastException raised inside the callback is logged and does not propagate
            // back into the SDK.
            Log.e("CAS", "Catch " + "Vungle onError callback" + ":" + e.javaClass.name, e)
        }
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // MREC banners read a different placement key from other banner sizes. Agents built here
        // pass null markup, unlike bidding units.
        val placement: String = if (size == AdSize.MEDIUM_RECTANGLE)
            info.getString("banner_MREC", "FIRSTMREC-8912140", null)
        else info.getString("banner_PlacementID", "TESTBANNER-8813708", null)
        return VungleBannerAgent(placement, null)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return VungleFullscreenAgent(info.getString("inter_PlacementID", "INTERSECOND-0096367", null), null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return VungleFullscreenAgent(info.getString("reward_PlacementID", "REWARDEDFIRST-0141133", null), null)
    }

    private var headerBiddingEnabled = false

    /*
     * HEADER BIDDING
     */
    override fun initBidding(adType: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        // Each early return yields no bidding unit: in demo mode, with no publisherId, for an ad
        // type other than banner, rewarded or interstitial, for an empty placement, or for an
        // empty appID.
        if (info.isDemo) return null
        if (publisherId.isEmpty()) return null

        val placement: String
        when (adType) {
            AdTypeFlags.Banner -> {
                placement = if (size == AdSize.MEDIUM_RECTANGLE)
                    info.getString("banner_rtbMREC", "FIRSTMREC-8912140", "")
                else info.getString("banner_rtb", "TESTBANNER-8813708", "")
            }
            AdTypeFlags.Rewarded -> {
                placement = info.getString("reward_rtb", "REWARDEDFIRST-0141133", "")
            }
            AdTypeFlags.Interstitial -> {
                placement = info.getString("inter_rtb", "INTERSECOND-0096367", "")
            }
            else -> return null
        }
        if (placement.isEmpty()) return null
        if (appID.isEmpty()) {
            warning("Bidding: AppId is not configured properly")
            return null
        }
        // Set before the unit is built, so a later initMain marks the SDK as running under a
        // wrapper.
        headerBiddingEnabled = true
        val version = try {
            getVersionAndVerify()
        } catch (e: Throwable) {
            getRequiredVersion()
        }
        return VungleBiddingUnit(adType, info, placement, appID, publisherId, version, endPointId, size)
    }

}
