// Stand-in for the myTarget SDK's InterstitialAd, written for this project's tests and example: no ads are fetched or displayed.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.my.target.common.CustomParams;

public class InterstitialAd {

    public interface InterstitialAdListener {

        void onLoad(InterstitialAd ad);

        void onNoAd(String reason, InterstitialAd ad);

        void onClick(InterstitialAd ad);

        void onDisplay(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);

        void onVideoCompleted(InterstitialAd ad);
    }

    private final int slotId;
    private final CustomParams customParams = new CustomParams();
    private boolean mediationEnabled = true;
    private InterstitialAdListener listener;
    private String adSource;
    private boolean destroyed;

    public InterstitialAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public InterstitialAdListener getListener() {
        return listener;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean getMediationEnabled() {
        return mediationEnabled;
    }

    public void setMediationEnabled(boolean enabled) {
        mediationEnabled = enabled;
    }

    public CustomParams getCustomParams() {
        return customParams;
    }

    // Where the loaded ad came from (the slot or the bid); null when no ad is loaded.
    public String getAdSource() {
        return adSource;
    }

    /**
     * Any positive slot id loads here without a request being made, unlike the SDK, which fetches
     * an ad and may find none.
     */
    public void load() {
        request(slotId > 0 ? "slot " + slotId : null);
    }

    public void loadFromBid(String bid) {
        request(bid != null && !bid.isEmpty() ? "bid " + bid : null);
    }

    // Showing without a loaded ad does nothing.
    public void show(Context context) {
        if (adSource == null || destroyed) {
            return;
        }
        adSource = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            InterstitialAdListener target = listener;
            if (target == null) {
                return;
            }
            // Display and dismiss fire together here; the SDK opens a full-screen ad and reports
            // dismissal when the user closes it.
            target.onDisplay(this);
            target.onDismiss(this);
        });
    }

    public void destroy() {
        destroyed = true;
        adSource = null;
        listener = null;
    }

    private void request(String source) {
        new Handler(Looper.getMainLooper()).post(() -> {
            InterstitialAdListener target = listener;
            if (destroyed || target == null) {
                return;
            }
            if (source == null) {
                target.onNoAd("No ad", this);
                return;
            }
            adSource = source;
            target.onLoad(this);
        });
    }
}
