// Stand-in for the MoPub SDK's MoPubView: a plain FrameLayout; no ads are fetched.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.mopub.common.MoPub;

public class MoPubView extends FrameLayout {
    /** Set through setTesting(); public so tests can read it back. */
    public boolean testing;

    private BannerAdListener listener;
    private String adUnitId;
    private String keywords;
    private String userDataKeywords;
    private int adWidth;
    private int adHeight;
    private boolean destroyed;

    public MoPubView(Context context) {
        super(context);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAutorefreshEnabled(boolean enabled) {
        // The stand-in never refreshes by itself.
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
     * Loading adds no child view and makes no request here; the SDK fetches a creative and renders
     * it inside this view.
     */
    public void loadAd(MoPubAdSize size) {
        if (destroyed || listener == null) {
            return;
        }
        BannerAdListener target = listener;
        if (!MoPub.isSdkInitialized()) {
            postMain(() -> target.onBannerFailed(this, MoPubErrorCode.SDK_NOT_INITIALIZED));
        } else if (adUnitId == null || adUnitId.isEmpty()) {
            postMain(() -> target.onBannerFailed(this, MoPubErrorCode.NO_FILL));
        } else {
            adWidth = size.width;
            adHeight = size.height;
            postMain(() -> target.onBannerLoaded(this));
        }
    }

    /** Width of the loaded ad in dp, 0 before a load. */
    public int getAdWidth() {
        return adWidth;
    }

    /** Height of the loaded ad in dp, 0 before a load. */
    public int getAdHeight() {
        return adHeight;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }

    private static void postMain(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public enum MoPubAdSize {
        HEIGHT_50(320, 50),
        HEIGHT_90(728, 90),
        HEIGHT_250(300, 250);

        final int width;
        final int height;

        MoPubAdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}
