// Stand-in for the Unity Ads SDK's BannerView: a plain FrameLayout; no ads are fetched.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.unity3d.ads.UnityAds;

public class BannerView extends FrameLayout {
    private final String placementId;
    private IListener listener;
    private boolean destroyed;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        float density = activity.getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(size.width * density));
        setMinimumHeight(Math.round(size.height * density));
    }

    public IListener getListener() {
        return listener;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (destroyed || listener == null) {
            return;
        }
        IListener target = listener;
        if (!UnityAds.isInitialized()) {
            BannerErrorInfo error = new BannerErrorInfo("Unity Ads is not initialized", BannerErrorCode.NATIVE_ERROR);
            postMain(() -> target.onBannerFailedToLoad(this, error));
        } else if (placementId == null || placementId.isEmpty()) {
            BannerErrorInfo error = new BannerErrorInfo("No fill", BannerErrorCode.NO_FILL);
            postMain(() -> target.onBannerFailedToLoad(this, error));
        } else {
            // Any non-empty placement loads here without a request, and no click or leave-app
            // event is ever sent, unlike Unity Ads, which requests a banner from its servers.
            postMain(() -> target.onBannerLoaded(this));
        }
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }

    private static void postMain(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerAdView);
    }
}
