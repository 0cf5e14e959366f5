// Stand-in for the InMobi SDK's InMobiInterstitial, written for this project's tests and example: no ads are fetched or displayed.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {

    private final long placementId;
    private final InterstitialAdEventListener listener;
    private Map<String, String> extras;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void load() {
        request(false);
    }

    public PreloadManager getPreloadManager() {
        return new PreloadManager() {
            @Override
            public void preload() {
                request(true);
            }

            @Override
            public void load() {
                request(false);
            }
        };
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Nothing is drawn, unlike the InMobi SDK, which opens a full-screen ad: displayed, an empty
     * reward map and dismissed all arrive in one posted task, and readiness is cleared first, so
     * showing again without a new load reports display failed.
     */
    public void show() {
        final boolean wasReady = ready;
        ready = false;
        post(() -> {
            if (!wasReady) {
                listener.onAdDisplayFailed(this);
                return;
            }
            listener.onAdDisplayed(this, new AdMetaInfo(0.0, new JSONObject()));
            listener.onRewardsUnlocked(this, new HashMap<>());
            listener.onAdDismissed(this);
        });
    }

    // A fetch only reports the bid; a load makes the ad ready to show.
    private void request(boolean fetchOnly) {
        post(() -> {
            if (placementId <= 0) {
                InMobiAdRequestStatus status = new InMobiAdRequestStatus(
                        InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill");
                if (fetchOnly) {
                    listener.onAdFetchFailed(this, status);
                } else {
                    listener.onAdLoadFailed(this, status);
                }
                return;
            }
            AdMetaInfo info = new AdMetaInfo(0.0, new JSONObject());
            if (fetchOnly) {
                listener.onAdFetchSuccessful(this, info);
            } else {
                ready = true;
                listener.onAdLoadSucceeded(this, info);
            }
        });
    }

    private void post(Runnable action) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
