package com.cleversolutions.internal

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.internal.mediation.AdapterRegistry

class AdsSettingsImpl: AdsSettings {

    private var bannerRefreshSeconds = -1
    override var loadingMode = 2
    override var pluginPlatformName: String? = null
        private set
    override var pluginPlatformVersion: String? = null
        private set

    fun setBannerRefreshSeconds(value: Int) {
        bannerRefreshSeconds = value
    }
    fun setPluginPlatformName(value: String?) {
        pluginPlatformName = value
    }
    fun setPluginPlatformVersion(value: String?) {
        pluginPlatformVersion = value
    }


    override var bannerRefreshInterval: Int
        get() = if (bannerRefreshSeconds < 5) 30 else bannerRefreshSeconds
        set(value) {
            // Values under 5 are ignored with a warning and the earlier interval stays in effect;
            // the direct setter above skips this check.
            if (value > 4) {
                bannerRefreshSeconds = value
            } else {
                DebugLog.w("The Banner refresh interval cannot be less than 5 seconds.")
            }
        }

    override var interstitialInterval = 0
    override fun restartInterstitialInterval() {
        // Sets the last request time to now, so the interstitial interval counts again from this
        // moment.
        SettingsLoader.lastRequestTime.set(System.currentTimeMillis())
    }

    override fun setPluginPlatform(name: String?, version: String?) {
        setPluginPlatformName(name)
        setPluginPlatformVersion(version)
    }

    override var consent: Boolean?
        get() = when (userConsent) {
            1 -> true
            2 -> false
            else -> null
        }
        set(value) {
            userConsent = when (value) {
                true -> 1
                false -> 2
                else -> 0
            }
        }

    override var doNotSell: Boolean?
        get() = when(ccpaStatus) {
            1 -> true
            2 -> false
            else -> null
        }
        set(value) {
            ccpaStatus = when (value) {
                true -> 1
                false -> 2
                else -> 0
            }
        }

    override var isTaggedForChildren: Boolean?
        get() = when(taggedAudience) {
            1 -> true
            2 -> false
            else -> null
        }
        set(value) {
            taggedAudience = when (value) {
                true -> 1
                false -> 2
                else -> 0
            }
        }

    override var userConsent = 0
        get() = when {
            // The "none" manager key forces consent to accepted, whatever value was stored.
            SettingsLoader.managerKey == "none" -> 1
            // Children tagging overrides stored consent with denied, so the stored value is kept
            // but hidden while that tag is set.
            taggedAudience == 1 -> 2 // Disable for Children
            else -> field
        }
        set(value) {
            when (value) {
                0 -> DebugLog.d("GDPR User consent status undefined")
                1 -> DebugLog.d("GDPR User consent accepted")
                2 -> DebugLog.d("GDPR User consent denied")
            }
            field = value
        }
    override var ccpaStatus = 0
        get() = when {
            // The "none" manager key reports CCPA as undefined; children tagging reports opt-out.
            SettingsLoader.managerKey == "none" -> 0
            taggedAudience == 1 -> 1 // Disable for Children = OptOut
            else -> field
        }
        set(value) {
            when (value) {
                0 -> DebugLog.d("CCPA User do not sell status undefined")
                1 -> DebugLog.d("CCPA User opt OUT sale")
                2 -> DebugLog.d("CCPA User opt IN sale")
            }
            field = value
        }

    override var taggedAudience = 0
        set(value) {
            when (value) {
                0 -> DebugLog.d("User data privacy set tagged for Mixed audience")
                1 -> DebugLog.d("User data privacy set tagged for Children audience")
                2 -> DebugLog.d("User data privacy set tagged for NOT Children audience")
            }
            field = value
        }

    override var analyticsCollectionEnabled = false
        set(value) {
            field = value
            // A default analytics handler is created only on enable when none is set and a context
            // is available. Disabling keeps the handler.
            if (value && CASAnalytics.handler == null) {
                ServiceContext.contextOrNull?.let {
                    CASAnalytics.handler = CASAnalytics.getDefaultFirebaseHandler(it)
                }
            }
        }

    override var debugMode: Boolean
        get() = AdapterRegistry.isNativeDebugMode
        set(value) {
            AdapterRegistry.setNativeDebugMode(value)
		}

    override var mutedAdSounds = false
        set(value) {
            // The adapters are told only when the value actually changes, so repeating the same
            // value does nothing.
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
