// Stand-in for the FairBid SDK's Rewarded, written for this project's tests and example: no ads are fetched or displayed.
package com.fyber.fairbid.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.rewarded.RewardedListener;

import java.util.HashSet;
import java.util.Set;

public final class Rewarded {

    private static final Set<String> available = new HashSet<>();
    private static RewardedListener listener;

    private Rewarded() {
    }

    public static void setRewardedListener(RewardedListener value) {
        listener = value;
    }

    public static void request(String placementId) {
        final String id = placementId == null ? "" : placementId;
        // Any non-empty id becomes available with no fetch, unlike the SDK, which may report it
        // unavailable.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!id.isEmpty()) {
                available.add(id);
            }
            RewardedListener target = listener;
            if (target == null) {
                return;
            }
            target.onRequestStart(id);
            if (id.isEmpty()) {
                target.onUnavailable(id);
            } else {
                target.onAvailable(id);
            }
        });
    }

    public static boolean isAvailable(String placementId) {
        return available.contains(placementId);
    }

    public static ImpressionData getImpressionData(String placementId) {
        return available.contains(placementId) ? impression() : null;
    }

    public static void show(String placementId, Activity activity) {
        final boolean wasAvailable = available.remove(placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            RewardedListener target = listener;
            if (target == null) {
                return;
            }
            if (!wasAvailable) {
                target.onShowFailure(placementId, impression());
                return;
            }
            target.onShow(placementId, impression());
            // Reward and hide follow show at once, unlike the SDK, where they wait for the ad to
            // end.
            target.onCompletion(placementId, true);
            target.onHide(placementId);
        });
    }

    // The stand-in runs no auction, so the price is not disclosed.
    private static ImpressionData impression() {
        return new ImpressionData(0.0, ImpressionData.PriceAccuracy.UNDISCLOSED, "USD", "FairBid");
    }
}
