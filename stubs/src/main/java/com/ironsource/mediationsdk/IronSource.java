// Stand-in for the IronSource SDK's IronSource (demand-only API): loads succeed for a non-empty instance id and
// callbacks arrive on the main looper; settings are kept in public fields for tests to read.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class IronSource {
    public static String userId;
    /** Null until setConsent is called. */
    public static Boolean consent;
    public static final Map<String, String> metaData = new HashMap<>();
    public static IronSourceSegment segment;
    public static boolean adaptersDebug;
    public static String appKey;
    public static List<AD_UNIT> initializedAdUnits;

    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    private static LogListener logListener;
    private static final Set<String> readyInterstitials = new HashSet<>();
    private static final Set<String> readyRewardedVideos = new HashSet<>();

    private IronSource() {
    }

    public enum AD_UNIT {
        INTERSTITIAL,
        REWARDED_VIDEO
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setConsent(boolean value) {
        consent = value;
    }

    public static void setSegment(IronSourceSegment value) {
        segment = value;
    }

    public static void setAdaptersDebug(boolean enabled) {
        adaptersDebug = enabled;
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    /**
     * Only records the key and ad units and logs one line. Nothing is initialised, and loads below
     * work whether or not this was called, unlike the IronSource SDK.
     */
    public static void initISDemandOnly(Context context, String key, AD_UNIT... adUnits) {
        appKey = key;
        initializedAdUnits = Arrays.asList(adUnits);
        if (logListener != null) {
            logListener.onLog(IronSourceLogger.IronSourceTag.API, "initISDemandOnly " + initializedAdUnits, 1);
        }
    }

    /**
     * No request is made: any non-empty id becomes ready once the posted task runs, even with no
     * listener set, while the IronSource SDK fetches an ad and may report no fill.
     */
    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        post(() -> {
            boolean fill = instanceId != null && !instanceId.isEmpty();
            if (fill) {
                readyInterstitials.add(instanceId);
            }
            if (interstitialListener == null) {
                return;
            }
            if (fill) {
                interstitialListener.onInterstitialAdReady(instanceId);
            } else {
                interstitialListener.onInterstitialAdLoadFailed(instanceId, noFill());
            }
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    /**
     * Readiness is consumed before the task runs, so a second show of the same id reports show
     * failed; opened and closed arrive together, with no click in between.
     */
    public static void showISDemandOnlyInterstitial(String instanceId) {
        boolean ready = readyInterstitials.remove(instanceId);
        post(() -> {
            if (interstitialListener == null) {
                return;
            }
            if (ready) {
                interstitialListener.onInterstitialAdOpened(instanceId);
                interstitialListener.onInterstitialAdClosed(instanceId);
            } else {
                interstitialListener.onInterstitialAdShowFailed(instanceId, noFill());
            }
        });
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        post(() -> {
            boolean fill = instanceId != null && !instanceId.isEmpty();
            if (fill) {
                readyRewardedVideos.add(instanceId);
            }
            if (rewardedVideoListener == null) {
                return;
            }
            if (fill) {
                rewardedVideoListener.onRewardedVideoAdLoadSuccess(instanceId);
            } else {
                rewardedVideoListener.onRewardedVideoAdLoadFailed(instanceId, noFill());
            }
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return readyRewardedVideos.contains(instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        boolean ready = readyRewardedVideos.remove(instanceId);
        post(() -> {
            if (rewardedVideoListener == null) {
                return;
            }
            if (ready) {
                // Rewarded always comes between opened and closed here, while the IronSource SDK
                // does not promise its order relative to closed.
                rewardedVideoListener.onRewardedVideoAdOpened(instanceId);
                rewardedVideoListener.onRewardedVideoAdRewarded(instanceId);
                rewardedVideoListener.onRewardedVideoAdClosed(instanceId);
            } else {
                rewardedVideoListener.onRewardedVideoAdShowFailed(instanceId, noFill());
            }
        });
    }

    public static void onPause(Activity activity) {
        // Nothing plays in the stand-in, so there is nothing to pause.
    }

    public static void onResume(Activity activity) {
        // Nothing plays in the stand-in, so there is nothing to resume.
    }

    private static IronSourceError noFill() {
        return new IronSourceError(509, "No ads to show");
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
