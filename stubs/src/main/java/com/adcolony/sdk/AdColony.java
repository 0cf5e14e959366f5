// Stand-in for the AdColony SDK's AdColony entry point, written for this project's tests and example: no ads are fetched.
package com.adcolony.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AdColony {
    /** The options passed to the last successful configure(), for tests to read back. */
    public static AdColonyAppOptions appOptions;

    private static Application application;
    private static String appId;
    private static final Set<String> configuredZones = new HashSet<>();
    private static final Map<String, AdColonyZone> zones = new HashMap<>();
    private static AdColonyRewardListener rewardListener;

    private AdColony() {
    }

    public static boolean configure(Application app, AdColonyAppOptions options, String appId, String... zoneIds) {
        if (app == null || appId == null || appId.isEmpty() || zoneIds == null || zoneIds.length == 0) {
            return false;
        }
        application = app;
        AdColony.appId = appId;
        appOptions = options;
        configuredZones.addAll(Arrays.asList(zoneIds));
        return true;
    }

    public static void collectSignals(AdColonySignalsListener listener) {
        if (application == null) {
            post(listener::onFailure);
        } else {
            String signal = "app=" + appId + ";zones=" + configuredZones.size();
            post(() -> listener.onSuccess(signal));
        }
    }

    /**
     * Both request methods ignore their options, which the AdColony SDK uses. They fill any
     * non-empty zone id once configure has succeeded.
     */
    public static void requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size,
            AdColonyAdOptions options) {
        AdColonyZone zone = zoneFor(zoneId, AdColonyZone.TYPE_BANNER);
        if (application == null || zoneId == null || zoneId.isEmpty()) {
            post(() -> listener.onRequestNotFilled(zone));
        } else {
            AdColonyAdView view = new AdColonyAdView(application, zoneId, size, listener);
            post(() -> listener.onRequestFilled(view));
        }
    }

    public static void requestInterstitial(String zoneId, AdColonyInterstitialListener listener,
            AdColonyAdOptions options) {
        AdColonyZone zone = zoneFor(zoneId, AdColonyZone.TYPE_INTERSTITIAL);
        if (application == null || zoneId == null || zoneId.isEmpty()) {
            post(() -> listener.onRequestNotFilled(zone));
        } else {
            AdColonyInterstitial ad = new AdColonyInterstitial(zone, listener);
            post(() -> listener.onRequestFilled(ad));
        }
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }

    public static AdColonyZone getZone(String zoneId) {
        return zones.get(zoneId);
    }

    static AdColonyRewardListener getRewardListener() {
        return rewardListener;
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    private static AdColonyZone zoneFor(String zoneId, int type) {
        String id = zoneId == null ? "" : zoneId;
        // There is no server-side zone setup here: every fullscreen zone offers a reward.
        AdColonyZone zone = new AdColonyZone(id, type, configuredZones.contains(id),
                type == AdColonyZone.TYPE_INTERSTITIAL);
        zones.put(id, zone);
        return zone;
    }
}
