// Stand-in for the AdColony SDK's AdColonyInterstitial, written for this project's tests and example: nothing is displayed.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final AdColonyZone zone;
    private AdColonyInterstitialListener listener;
    private boolean used;

    AdColonyInterstitial(AdColonyZone zone, AdColonyInterstitialListener listener) {
        this.zone = zone;
        this.listener = listener;
    }

    public String getZoneID() {
        return zone.getZoneID();
    }

    public boolean show() {
        if (used || listener == null) {
            return false;
        }
        used = true;
        AdColonyInterstitialListener target = listener;
        // The real SDK shows a full-screen ad and fires these callbacks as the user watches and
        // closes it, but this stub fires them all in one post.
        AdColony.post(() -> {
            target.onOpened(this);
            AdColonyRewardListener rewardListener = AdColony.getRewardListener();
            if (zone.isRewarded() && rewardListener != null) {
                rewardListener.onReward(new AdColonyReward());
            }
            target.onClosed(this);
        });
        return true;
    }

    public void destroy() {
        used = true;
        listener = null;
    }
}
