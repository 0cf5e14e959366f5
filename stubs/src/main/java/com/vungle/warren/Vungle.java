// Stand-in for the Vungle SDK's Vungle entry point, written for this project's tests and example: no ads are fetched.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

public final class Vungle {
    /** Values passed in by the caller, for tests to read back. */
    public static VungleSettings settings;
    public static Consent ccpaStatus;
    public static Consent consentStatus;
    public static String consentMessageVersion;
    public static boolean lastPlayMuted;

    private static Context context;
    private static final Set<String> loadedPlacements = new HashSet<>();

    private Vungle() {
    }

    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    public static void init(String appId, Context context, InitCallback callback, VungleSettings settings) {
        Vungle.settings = settings;
        if (appId == null || appId.isEmpty() || context == null) {
            post(() -> callback.onError(new VungleException(VungleException.CONFIGURATION_ERROR)));
            return;
        }
        // Any non-empty app id with a context succeeds at once here, with no server call, unlike
        // Vungle, which fetches its configuration during init.
        Vungle.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        post(callback::onSuccess);
    }

    public static void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }

    public static void updateConsentStatus(Consent status, String messageVersion) {
        consentStatus = status;
        consentMessageVersion = messageVersion;
    }

    public static boolean canPlayAd(String placement, String markup) {
        return loadedPlacements.contains(placement);
    }

    public static void loadAd(String placement, String markup, AdConfig config, LoadAdCallback callback) {
        load(placement, callback);
    }

    public static void playAd(String placement, String markup, AdConfig config, PlayAdCallback callback) {
        lastPlayMuted = config != null && config.muted;
        if (!loadedPlacements.remove(placement)) {
            post(() -> callback.onError(placement, new VungleException(VungleException.AD_UNABLE_TO_PLAY)));
            return;
        }
        // No ad screen opens; start, viewed, reward and end are posted together for every
        // placement, unlike Vungle, which plays the ad in its own activity.
        post(() -> {
            callback.onAdStart(placement);
            callback.onAdViewed(placement);
            callback.onAdRewarded(placement);
            callback.onAdEnd(placement, true, false);
            callback.onAdEnd(placement);
        });
    }

    public static VungleNativeAd getNativeAd(String placement, String markup, AdConfig config,
            PlayAdCallback callback) {
        if (!loadedPlacements.remove(placement)) {
            return null;
        }
        return new VungleNativeAd(context, placement, callback);
    }

    static void load(String placement, LoadAdCallback callback) {
        if (context == null) {
            post(() -> callback.onError(placement, new VungleException(VungleException.VUNGLE_NOT_INTIALIZED)));
        } else if (placement == null || placement.isEmpty()) {
            post(() -> callback.onError(placement, new VungleException(VungleException.NO_SERVE)));
        } else {
            loadedPlacements.add(placement);
            post(() -> callback.onAdLoad(placement));
        }
    }

    static VungleBanner takeBanner(String placement, AdConfig.AdSize size, PlayAdCallback callback) {
        if (!loadedPlacements.remove(placement)) {
            return null;
        }
        return new VungleBanner(context, placement, size, callback);
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
