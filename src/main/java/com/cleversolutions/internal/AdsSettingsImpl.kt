/*
 * Stores the ad settings and the user privacy choices. The nullable Boolean properties `consent`,
 * `doNotSell` and `isTaggedForChildren` are views over the enum properties `userConsent`,
 * `ccpaStatus` and `taggedAudience`. The enum getters can override the stored values. When
 * `SettingsLoader.managerKey` is "none", consent reads ACCEPTED and CCPA reads UNDEFINED.
 * Otherwise, a children audience forces DENIED and OPT_OUT_SALE. Some setters forward their change
 * to `AdapterRegistry` or install an analytics handler.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.Audience
import com.cleversolutions.ads.CCPAStatus
import com.cleversolutions.ads.ConsentStatus
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.internal.mediation.AdapterRegistry

class AdsSettingsImpl: AdsSettings {

    /**
     * -1 marks the value as unset, and the getter then reports 30.
     */
    private var bannerRefreshSeconds = -1
    override var loadingMode = LoadingManagerMode.Optimal
    override var pluginPlatformName: String? = null
        private set
    override var pluginPlatformVersion: String? = null
        private set

    /**
     * Skips the minimum check in the `bannerRefreshInterval` setter. Even so, a value below 5
     * still reads back as 30.
     */
    fun setBannerRefreshSeconds(value: Int) {
        bannerRefreshSeconds = value
    }
    fun setPluginPlatformName(value: String?) {
        pluginPlatformName = value
    }
    fun setPluginPlatformVersion(value: String?) {
        pluginPlatformVersion = value
    }


    /**
     * For example, 4 is rejected with a warning and the old value kept; 5 is stored; a stored 3
     * reads back as 30.
     */
    override var bannerRefreshInterval: Int
        get() = if (bannerRefreshSeconds < 5) 30 else bannerRefreshSeconds
        set(value) {
            if (value > 4) {
                bannerRefreshSeconds = value
            } else {
                DebugLog.w("The Banner refresh interval cannot be less than 5 seconds.")
            }
        }

    override var interstitialInterval = 0
    override fun restartInterstitialInterval() {
        // Restarts the interval by writing the current time into the shared
        // `SettingsLoader.lastRequestTime`.
        SettingsLoader.lastRequestTime.set(System.currentTimeMillis())
    }

    override fun setPluginPlatform(name: String?, version: String?) {
        setPluginPlatformName(name)
        setPluginPlatformVersion(version)
    }

    /**
     * Reads through the `userConsent` getter, so its overrides apply: a children audience returns
     * false even after `consent = true`. Null maps to UNDEFINED.
     */
    override var consent: Boolean?
        get() = when (userConsent) {
            ConsentStatus.ACCEPTED -> true
            ConsentStatus.DENIED -> false
            else -> null
        }
        set(value) {
            userConsent = when (value) {
                true -> ConsentStatus.ACCEPTED
                false -> ConsentStatus.DENIED
                else -> ConsentStatus.UNDEFINED
            }
        }

    /**
     * A children audience makes this read true through the `ccpaStatus` override, whatever was
     * set.
     */
    override var doNotSell: Boolean?
        get() = when(ccpaStatus) {
            CCPAStatus.OPT_OUT_SALE -> true
            CCPAStatus.OPT_IN_SALE -> false
            else -> null
        }
        set(value) {
            ccpaStatus = when (value) {
                true -> CCPAStatus.OPT_OUT_SALE
                false -> CCPAStatus.OPT_IN_SALE
                else -> CCPAStatus.UNDEFINED
            }
        }

    /**
     * Setting true also changes what `consent` and `doNotSell` return.
     */
    override var isTaggedForChildren: Boolean?
        get() = when(taggedAudience) {
            Audience.CHILDREN -> true
            Audience.NOT_CHILDREN -> false
            else -> null
        }
        set(value) {
            taggedAudience = when (value) {
                true -> Audience.CHILDREN
                false -> Audience.NOT_CHILDREN
                else -> Audience.UNDEFINED
            }
        }

    /**
     * The `managerKey` check comes first, so "none" wins over a children audience. The setter
     * always stores the raw value, even while the getter overrides it.
     */
    override var userConsent = ConsentStatus.UNDEFINED
        get() = when {
            SettingsLoader.managerKey == "none" -> ConsentStatus.ACCEPTED
            taggedAudience == Audience.CHILDREN -> ConsentStatus.DENIED // Disable for Children
            else -> field
        }
        set(value) {
            when (value) {
                ConsentStatus.UNDEFINED -> DebugLog.d("GDPR User consent status undefined")
                ConsentStatus.ACCEPTED -> DebugLog.d("GDPR User consent accepted")
                ConsentStatus.DENIED -> DebugLog.d("GDPR User consent denied")
            }
            field = value
        }
    /**
     * Same override order as `userConsent`: with "none" the status reads UNDEFINED, even for
     * children.
     */
    override var ccpaStatus = CCPAStatus.UNDEFINED
        get() = when {
            SettingsLoader.managerKey == "none" -> CCPAStatus.UNDEFINED
            taggedAudience == Audience.CHILDREN -> CCPAStatus.OPT_OUT_SALE // Disable for Children = OptOut
            else -> field
        }
        set(value) {
            when (value) {
                CCPAStatus.UNDEFINED -> DebugLog.d("CCPA User do not sell status undefined")
                CCPAStatus.OPT_OUT_SALE -> DebugLog.d("CCPA User opt OUT sale")
                CCPAStatus.OPT_IN_SALE -> DebugLog.d("CCPA User opt IN sale")
            }
            field = value
        }

    override var taggedAudience = Audience.UNDEFINED
        set(value) {
            when (value) {
                Audience.UNDEFINED -> DebugLog.d("User data privacy set tagged for Mixed audience")
                Audience.CHILDREN -> DebugLog.d("User data privacy set tagged for Children audience")
                Audience.NOT_CHILDREN -> DebugLog.d("User data privacy set tagged for NOT Children audience")
            }
            field = value
        }

    override var analyticsCollectionEnabled = false
        set(value) {
            field = value
            // A default Firebase handler is installed only when enabling, when no handler exists
            // yet and when a context is available. Disabling leaves any handler in place.
            if (value && CASAnalytics.handler == null) {
                ServiceContext.contextOrNull?.let {
                    CASAnalytics.handler = CASAnalytics.getDefaultFirebaseHandler(it)
                }
            }
        }

    /**
     * No backing field: both read and write go through `AdapterRegistry`.
     */
    override var debugMode: Boolean
        get() = AdapterRegistry.isNativeDebugMode
        set(value) {
            AdapterRegistry.setNativeDebugMode(value)
		}

    override var mutedAdSounds = false
        set(value) {
            // Only a real change is forwarded to the adapters and logged.
            if (field != value) {
                field = value
                DebugLog.d("Mute ad changed to $value")
                AdapterRegistry.setMuteAdSounds(value)
            }
        }

    override var testDeviceIDs: Set<String> = HashSet()
    override var isExecuteCallbacksInUIThread = true
    override var allowInterstitialAdsWhenVideoCostAreLower = false
}
