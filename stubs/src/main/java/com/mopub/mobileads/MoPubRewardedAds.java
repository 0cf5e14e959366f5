// Stand-in for the MoPub SDK's MoPubRewardedAds, written for this project's tests and example: no ads are fetched.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class MoPubRewardedAds {
    /** The parameters passed to the last loadRewardedAd(), for tests to read back. */
    public static MoPubRewardedAdManager.RequestParameters lastRequestParameters;

    private static MoPubRewardedAdListener listener;
    private static final Set<String> loadedUnits = new HashSet<>();

    private MoPubRewardedAds() {
    }

    public static void setRewardedAdListener(MoPubRewardedAdListener rewardedAdListener) {
        listener = rewardedAdListener;
    }

    public static void loadRewardedAd(String adUnitId, MoPubRewardedAdManager.RequestParameters parameters) {
        lastRequestParameters = parameters;
        if (!MoPub.isSdkInitialized()) {
            post(() -> listener.onRewardedAdLoadFailure(adUnitId, MoPubErrorCode.SDK_NOT_INITIALIZED));
        } else if (adUnitId == null || adUnitId.isEmpty()) {
            post(() -> listener.onRewardedAdLoadFailure(adUnitId, MoPubErrorCode.NO_FILL));
        } else {
            loadedUnits.add(adUnitId);
            post(() -> listener.onRewardedAdLoadSuccess(adUnitId));
        }
    }

    public static boolean hasRewardedAd(String adUnitId) {
        return loadedUnits.contains(adUnitId);
    }

    public static void showRewardedAd(String adUnitId) {
        if (!loadedUnits.remove(adUnitId)) {
            post(() -> listener.onRewardedAdShowError(adUnitId, MoPubErrorCode.AD_NOT_AVAILABLE));
            return;
        }
        post(() -> {
            listener.onRewardedAdStarted(adUnitId);
            listener.onRewardedAdCompleted(Collections.singleton(adUnitId), new MoPubReward());
            listener.onRewardedAdClosed(adUnitId);
        });
    }

    /** Events are dropped while no listener is set, as there is nobody to tell. */
    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                event.run();
            }
        });
    }
}
