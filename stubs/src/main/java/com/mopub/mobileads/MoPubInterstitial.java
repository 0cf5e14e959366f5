// Stand-in for the MoPub SDK's MoPubInterstitial, written for this project's tests and example: nothing is displayed.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPub;

public class MoPubInterstitial {
    /** Set through setTesting(); public so tests can read it back. */
    public boolean testing;

    private final String adUnitId;
    private InterstitialAdListener listener;
    private String keywords;
    private String userDataKeywords;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getUserDataKeywords() {
        return userDataKeywords;
    }

    public void setUserDataKeywords(String userDataKeywords) {
        this.userDataKeywords = userDataKeywords;
    }

    /**
     * Any non-empty ad unit loads once MoPub is initialised, with no request made, unlike the SDK,
     * which fetches an ad.
     */
    public void load() {
        if (listener == null) {
            return;
        }
        InterstitialAdListener target = listener;
        if (!MoPub.isSdkInitialized()) {
            post(() -> target.onInterstitialFailed(this, MoPubErrorCode.SDK_NOT_INITIALIZED));
        } else if (adUnitId == null || adUnitId.isEmpty()) {
            post(() -> target.onInterstitialFailed(this, MoPubErrorCode.NO_FILL));
        } else {
            post(() -> {
                ready = true;
                target.onInterstitialLoaded(this);
            });
        }
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready || listener == null) {
            return false;
        }
        ready = false;
        InterstitialAdListener target = listener;
        // Shown and dismissed fire together here; the SDK shows a full-screen ad and reports
        // dismissal when it closes.
        post(() -> {
            target.onInterstitialShown(this);
            target.onInterstitialDismissed(this);
        });
        return true;
    }

    public void destroy() {
        ready = false;
        listener = null;
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
