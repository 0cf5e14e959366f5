package com.cleversolutions.ads

import com.cleversolutions.internal.mediation.AdapterRegistry

/**
 * Object with unique Ad Networks string constant and their extras keys
 */
object AdNetwork {
    /**
     * Static method to check for the presence of any instance of the specified Ad Network.
     * @param network AdNetwork string constant
     * @return [Boolean] is network active
     */
    @JvmStatic
    fun isActiveNetwork(network: String): Boolean {
        // The argument is matched by its string value, so it should be one of the network
        // constants in this object.
        return AdapterRegistry.isActive(network)
    }

    /**
     * Static method that returns pattern string of activated Ad Networks
     */
    @JvmStatic
    fun getActiveNetworkPattern(): String {
        // The returned string lines up character by character with values(), as getActiveNetworks
        // relies on.
        return AdapterRegistry.getActiveMask()
    }

    /**
     * Static method that returns string list of activated Ad Networks
     */
    @JvmStatic
    fun getActiveNetworks(): List<String> {
        // Each '1' in the pattern marks the network at the same index of values()
        val pattern = getActiveNetworkPattern().toCharArray()
        // values() builds a new array on every call, so it is read once here rather than inside
        // the loop.
        val names = values()
        // A new list is returned on each call; callers may change it without affecting later
        // results.
        val result = ArrayList<String>()
        for (i in pattern.indices) {
            // Pattern characters past the end of the names array are skipped, so a longer pattern
            // cannot cause an index error. Any character other than '1' counts as inactive. For
            // example, the pattern "1010" yields AdMob and Kidoz, and an empty pattern yields an
            // empty list.
            if (pattern[i] == '1' && i < names.size) {
                result.add(names[i])
            }
        }
        return result
    }

    /**
     * Static method that returns a list of all available Ad Networks
     */
    @JvmStatic
    fun values(): Array<String> {
        // Order matters: getActiveNetworks reads the pattern by position in this array.
        // Reordering, inserting or removing an entry shifts every later name onto another pattern
        // character. Smaato, HyprMX and LastPage have constants but no entry here, so
        // getActiveNetworks never returns them.
        return arrayOf(
            "AdMob", "Vungle", "Kidoz", "Chartboost", "Unity", "AppLovin", "SuperAwesome", "StartApp",
            "AdColony", "Facebook", "InMobi", "MobFox", "myTarget", "PSVTarget", "IronSource", "Yandex", "VAST",
            "Amazon", "Verizon", "MoPub", "Tapjoy", "Fyber", "FairBid", "Mintegral", "Pangle"
        )
    }

    /**
     * AdMob – kind of network. public static final String ADMOB = "AdMob";
     */
    const val ADMOB = "AdMob"

    /**
     * Vungle – kind of network. public static final String VUNGLE = "Vungle";
     */
    const val VUNGLE = "Vungle"

    /**
     * Kidoz – kind of network. public static final String KIDOZ = "Kidoz";
     */
    const val KIDOZ = "Kidoz"

    /**
     * Chartboost – kind of network. public static final String CHARTBOOST = "Chartboost";
     */
    @Deprecated(message = "Not supported")
    const val CHARTBOOST = "Chartboost"

    /**
     * Unity – kind of network. public static final String UNITYADS = "Unity";
     */
    const val UNITYADS = "Unity"

    /**
     * AppLovin – kind of network. public static final String APPLOVIN = "AppLovin";
     */
    const val APPLOVIN = "AppLovin"

    /**
     * SuperAwesome – kind of network. public static final String SUPERAWESOME = "SuperAwesome";
     */
    const val SUPERAWESOME = "SuperAwesome"

    /**
     * StartApp – kind of network. public static final String STARTAPP = "StartApp";
     */
    const val STARTAPP = "StartApp"

    /**
     * AdColony – kind of network. public static final String ADCOLONY = "AdColony";
     */
    const val ADCOLONY = "AdColony"

    /**
     * Facebook – kind of network. public static final String FACEBOOKAN = "Facebook";
     */
    const val FACEBOOKAN = "Facebook"

    /**
     * InMobi – kind of network. public static final String INMOBI = "InMobi";
     */
    const val INMOBI = "InMobi"

    /**
     * MobFox – kind of network. public static final String MOBFOX = "MobFox";
     */
    @Deprecated(message = "Not supported")
    const val MOBFOX = "MobFox"

    /**
     * MyTarget – kind of network. public static final String MYTARGET = "myTarget";
     */
    const val MYTARGET = "myTarget"

    /**
     * PSVTarget – кросс-промо. public static final String CROSSPROMO = "PSVTarget";
     */
    const val CROSSPROMO = "PSVTarget"

    /**
     * IronSource – kind of network. public static final String IRONSOURCE = "IronSource";
     */
    const val IRONSOURCE = "IronSource"

    /**
     * YandexAds – kind of network. public static final String YANDEXADS = "Yandex";
     */
    const val YANDEXADS = "Yandex"

    /**
     * OwnVAST – Support for custom VAST video banners.
     * public static final String OWNVAST = "VAST";
     */
    const val OWNVAST = "VAST"

    /**
     * Amazon – kind of network. public static final String AMAZONADS = "Amazon";
     */
    @Deprecated(message = "Not supported")
    const val AMAZONADS = "Amazon"

    /**
     * Verizon – kind of network. public static final String VERIZON = "Verizon";
     */
    @Deprecated(message = "Not supported")
    const val VERIZON = "Verizon"

    /**
     *  MoPub – kind of network. public static final String MOPUB = "MoPub";
     */
    const val MOPUB = "MoPub"

    /**
     *  Tapjoy – kind of network. public static final String TAPJOY = "Tapjoy";
     */
    @Deprecated(message = "Not supported")
    const val TAPJOY = "Tapjoy"

    /**
     * Fyber – kind of network. public static final String FYBER = "Fyber";
     */
    @Deprecated(message = "Not supported")
    const val FYBER = "Fyber"

    /**
     * FairBid – kind of network. public static final String FAIRBID = "FairBid";
     */
    const val FAIRBID = "FairBid"

    /**
     * Mintegral – kind of network. public static final String MINTEGRAL = "Mintegral";
     */
    const val MINTEGRAL = "Mintegral"

    /**
     * Pangle – kind of network. public static final String PANGLE = "Pangle";
     */
    const val PANGLE = "Pangle"

    /**
     * Smaato – kind of network. public static final String SMAATO = "Smaato";
     */
    const val SMAATO = "Smaato"

    /**
     * HyprMX – kind of network. public static final String HYPRMX = "HyprMX";
     */
    const val HYPRMX = "HyprMX"

    /**
     * LastPageAd – kind of network. public static final String LASTPAGEAD = "LastPage";
     */
    const val LASTPAGEAD = "LastPage"

    /**
     * Number Bool extra –  GDPR consent flag for Google AdMob
     */
    const val ADMOB_GDPR_CONSENT = "AM_gdpr"

    /**
     * Number Bool / Int extra –  CCPA status flag for Google AdMob
     */
    const val ADMOB_CCPA_OPTED_OUT = "AM_ccpa"

    /**
     * Number Bool extra – GDPR consent flag for AppLovin
     */
    const val APPLOVIN_GDPR_CONSENT = "AL_gdpr"

    /**
     * Number Bool extra – CCPA status flag for AppLovin
     */
    const val APPLOVIN_CCPA_OPTED_OUT = "AL_ccpa"

    /**
     * Number Bool extra – MAX usage from AppLovin
     */
    const val APPLOVIN_USE_MAX = "AL_max"

    /**
     * Number Bool extra – GDPR consent flag for InMobi
     */
    const val INMOBI_GDPR_CONSENT = "IM_gdpr"

    /**
     * String extra – TCF string consent
     */
    const val INMOBI_GDPR_IAB = "IM_iab"

    /**
     * Number Bool extra – GDPR consent flag for AdColony
     */
    const val ADCOLONY_GDPR_CONSENT = "AC_gdpr"

    /**
     * Number Bool extra – CCPA status flag for AdColony
     */
    const val ADCOLONY_CCPA_OPTED_OUT = "AC_ccpa"

    /**
     * Number Bool extra – Allow use Multi-Window ability for AdColony
     */
    const val ADCOLONY_MULTIWINDOW = "AC_MW"

    /**
     * String extra – You may want to use this option to override the default store value.
     */
    const val ADCOLONY_ORIGINSTORE = "AC_store"

    /**
     * Number Bool extra – GDPR consent flag for Vungle
     */
    const val VUNGLE_GDPR_CONSENT = "V_gdpr"

    /**
     * Number Bool / Int extra – CCPA status flag for Vungle
     */
    const val VUNGLE_CCPA_OPTED_OUT = "V_ccpa"

    /**
     * Int extra – minimum required memory space requirement for download.
     */
    const val VUNGLE_MINIMUM_SPACE_FOR_INIT = "V_initSpace"

    /**
     * Int extra – disk space required for a successful download and cache.
     */
    const val VUNGLE_MINIMUM_SPACE_FOR_AD = "V_adSpace"

    /**
     * Number Bool extra – Allow opt out access to Android ID
     */
    const val VUNGLE_ANDROID_ID_OPTED_OUT = "V_aIDOpt"

    /**
     * Number Bool extra – GDPR consent flag for IronSource
     */
    const val IRONSOURCE_GDPR_CONSENT = "IS_gdpr"

    /**
     * Number Bool extra – CCPA status flag for IronSource
     */
    const val IRONSOURCE_CCPA_OPTED_OUT = "IS_ccpa"

    /**
     * Number Bool extra – GDPR consent flag for UnityAds
     */
    const val UNITYADS_GDPR_CONSENT = "U_gdpr"

    /**
     * Number Bool extra – CCPA status flag for UnityAds
     */
    const val UNITYADS_CCPA_OPTED_OUT = "U_ccpa"

    /**
     * Number Bool extra – GDPR consent flag for StartApp
     */
    const val STARTAPP_GDPR_CONSENT = "StA_gdpr"

    /**
     * Number Bool extra – GDPR consent flag for MyTarget
     */
    const val MYTARGET_GDPR_CONSENT = "MT_gdpr"

    /**
     * Number Bool extra – CCPA status flag for myTarget
     */
    const val MYTARGET_CCPA_OPTED_OUT = "MT_ccpa"

    /**
     * Number Bool extra – GDPR consent flag for Yandex Ads
     */
    const val YANDEXADS_GDPR_CONSENT = "Ya_gdpr"

    /**
     * Number Bool extra – GDPR consent flag for Tapjoy
     */
    const val TAPJOY_GDPR_CONSENT = "TJ_gdpr"

    /**
     * Number Bool extra – CCPA status flag for Tapjoy
     */
    const val TAPJOY_CCPA_OPTED_OUT = "TJ_ccpa"

    /**
     * Number Bool extra – GDPR consent flag for Fyber
     */
    const val FYBER_GDPR_CONSENT = "F_gdpr"

    /**
     * Number Bool extra – CCPA status flag for Fyber
     */
    const val FYBER_CCPA_OPTED_OUT = "F_ccpa"

    /**
     * Number Bool extra – GDPR consent flag for Mintegral
     */
    const val MINTEGRAL_GDPR_CONSENT = "MB_gdpr"

    /**
     * Number Bool extra – CCPA status flag for Mintegral
     */
    const val MINTEGRAL_CCPA_OPTED_OUT = "MB_ccpa"

    /**
     * Number Bool extra – GDPR consent flag for Facebook
     */
    const val FACEBOOK_GDPR_CONSENT = "FB_gdpr"

    /**
     * Number Bool extra – CCPA status flag for Facebook
     */
    const val FACEBOOK_CCPA_OPTED_OUT = "FB_ccpa"
}
