// Stand-in for the myTarget SDK's RewardedAd, written for this project's tests and example: no ads are fetched or displayed.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.my.target.common.CustomParams;

public class RewardedAd {

    public interface RewardedAdListener {

        void onLoad(RewardedAd ad);

        void onNoAd(String reason, RewardedAd ad);

        void onClick(RewardedAd ad);

        void onDisplay(RewardedAd ad);

        void onDismiss(RewardedAd ad);

        void onReward(Reward reward, RewardedAd ad);
    }

    private final int slotId;
    private final CustomParams customParams = new CustomParams();
    private boolean mediationEnabled = true;
    private RewardedAdListener listener;
    private String adSource;
    private boolean destroyed;

    public RewardedAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public RewardedAdListener getListener() {
        return listener;
    }

    public void setListener(RewardedAdListener listener) {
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
     * Any positive slot id loads here without a request, unlike the SDK, which fetches an ad.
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
            RewardedAdListener target = listener;
            if (target == null) {
                return;
            }
            // All three events fire at once here; the SDK grants the reward only after the user
            // watches the ad, and dismisses when it closes.
            target.onDisplay(this);
            target.onReward(new Reward(), this);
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
            RewardedAdListener target = listener;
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
