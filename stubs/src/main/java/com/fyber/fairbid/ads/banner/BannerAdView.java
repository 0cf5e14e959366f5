// Stand-in for the FairBid SDK's BannerAdView, written for this project's tests and example: a plain FrameLayout; no ads are fetched.
package com.fyber.fairbid.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.fyber.fairbid.ads.Banner;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.mediation.request.MediationRequest;

public class BannerAdView extends FrameLayout {

    private final int placementId;
    private BannerListener listener;
    private InternalBannerOptions options;
    private boolean destroyed;

    public BannerAdView(Activity activity, int placementId) {
        super(activity);
        this.placementId = placementId;
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void setInternalBannerOptions(InternalBannerOptions options) {
        this.options = options;
    }

    // Loads the banner for a placement; once loaded it counts as shown in its container.
    public void a(int placementId, boolean placeInContainer, MediationRequest request) {
        final String id = String.valueOf(placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            BannerListener target = listener != null ? listener : Banner.getBannerListener();
            if (destroyed || target == null) {
                return;
            }
            target.onRequestStart(id);
            if (placementId <= 0) {
                target.onError(id, new BannerError(RequestFailure.NO_FILL, "No fill"));
                return;
            }
            target.onLoad(id);
            // The stand-in runs no auction, so the price is not disclosed.
            target.onShow(id, new ImpressionData(0.0, ImpressionData.PriceAccuracy.UNDISCLOSED,
                    "USD", "FairBid"));
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
