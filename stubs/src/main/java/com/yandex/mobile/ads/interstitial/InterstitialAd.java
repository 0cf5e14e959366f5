// Stand-in for the Yandex Mobile Ads SDK's InterstitialAd, written for this project's tests and example: loads succeed for any non-empty block id, show reports shown then dismissed; no ads are fetched.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

import java.util.function.Consumer;

public final class InterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String blockId;
    private InterstitialAdEventListener listener;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context) {
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setInterstitialAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * The request is ignored and any non-empty block id loads without a network call, unlike
     * Yandex Mobile Ads, which fetches an ad.
     */
    public void loadAd(AdRequest request) {
        if (destroyed) {
            return;
        }
        if (blockId == null || blockId.isEmpty()) {
            post(l -> l.onAdFailedToLoad(new AdRequestError(4, "No fill.")));
            return;
        }
        mainHandler.post(() -> {
            if (destroyed) {
                return;
            }
            loaded = true;
            InterstitialAdEventListener current = listener;
            if (current != null) {
                current.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded && !destroyed;
    }

    /**
     * Nothing is displayed; shown then dismissed are posted at once.
     */
    public void show() {
        if (!isLoaded()) {
            return;
        }
        loaded = false;
        post(InterstitialAdEventListener::onAdShown);
        post(InterstitialAdEventListener::onAdDismissed);
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void post(Consumer<InterstitialAdEventListener> event) {
        mainHandler.post(() -> {
            InterstitialAdEventListener current = listener;
            if (!destroyed && current != null) {
                event.accept(current);
            }
        });
    }
}
