// Stand-in for the Google Mobile Ads SDK's RewardedAd, written for this project's tests and example: loads succeed for any non-empty ad unit id, show reports shown, reward, then dismissed; no ads are fetched.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import java.util.function.Consumer;

public final class RewardedAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            } else {
                callback.onAdLoaded(new RewardedAd());
            }
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (shown || activity == null) {
            post(callback -> callback.onAdFailedToShowFullScreenContent(
                    new AdError(1, "The ad was already shown or no Activity was given.")));
            return;
        }
        shown = true;
        post(callback -> {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        });
        // Always rewarded here; the real ad rewards only when earned.
        if (rewardListener != null) {
            mainHandler.post(() -> rewardListener.onUserEarnedReward(new RewardItem()));
        }
        // Dismissal follows with no user action; the real ad waits for the user.
        post(FullScreenContentCallback::onAdDismissedFullScreenContent);
    }

    // Each event goes to the callback attached when it runs, so a detached callback hears nothing more.
    private void post(Consumer<FullScreenContentCallback> event) {
        mainHandler.post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) {
                event.accept(callback);
            }
        });
    }
}
