// Stand-in for the Google Mobile Ads SDK's AppOpenAd, written for this project's tests and example: loads succeed for any non-empty ad unit id, show reports shown then dismissed; no ads are fetched.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.util.function.Consumer;

public final class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;
    public static final int APP_OPEN_AD_ORIENTATION_LANDSCAPE = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private AppOpenAd() {
    }

    /**
     * Request and orientation are ignored here.
     */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            } else {
                callback.onAdLoaded(new AppOpenAd());
            }
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setImmersiveMode(boolean immersive) {
        // Nothing is drawn, so there are no system bars to hide.
    }

    public void show(Activity activity) {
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
        // Dismissal is posted straight after, with no user action; the real ad waits until the
        // user closes it.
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

    public abstract static class AppOpenAdLoadCallback {
        public AppOpenAdLoadCallback() {
        }

        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError error) {
        }
    }
}
