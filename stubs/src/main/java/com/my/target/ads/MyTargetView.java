// Stand-in for the myTarget SDK's MyTargetView, written for this project's tests and example: a plain FrameLayout; no ads are fetched.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.my.target.common.CustomParams;

public class MyTargetView extends FrameLayout {

    public static final class AdSize {

        public static final AdSize ADSIZE_320x50 = new AdSize();
        public static final AdSize ADSIZE_300x250 = new AdSize();
        public static final AdSize ADSIZE_728x90 = new AdSize();

        private AdSize() {
        }
    }

    public interface MyTargetViewListener {

        void onLoad(MyTargetView view);

        void onNoAd(String reason, MyTargetView view);

        void onShow(MyTargetView view);

        void onClick(MyTargetView view);
    }

    private final CustomParams customParams = new CustomParams();
    private int slotId;
    private AdSize adSize = AdSize.ADSIZE_320x50;
    private boolean refreshAd = true;
    private boolean mediationEnabled = true;
    private MyTargetViewListener listener;
    private boolean destroyed;

    public MyTargetView(Context context) {
        super(context);
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Stored but never read: this stub never rotates banners, unlike the SDK.
     */
    public void setRefreshAd(boolean refresh) {
        refreshAd = refresh;
    }

    public boolean getMediationEnabled() {
        return mediationEnabled;
    }

    public void setMediationEnabled(boolean enabled) {
        mediationEnabled = enabled;
    }

    public MyTargetViewListener getListener() {
        return listener;
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    public CustomParams getCustomParams() {
        return customParams;
    }

    public void load() {
        request(slotId > 0);
    }

    public void loadFromBid(String bid) {
        request(bid != null && !bid.isEmpty());
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }

    private void request(boolean hasAd) {
        new Handler(Looper.getMainLooper()).post(() -> {
            MyTargetViewListener target = listener;
            if (destroyed || target == null) {
                return;
            }
            if (hasAd) {
                // No banner is rendered and onShow is never called here, unlike the SDK, which
                // shows the ad and reports it.
                target.onLoad(this);
            } else {
                target.onNoAd("No ad", this);
            }
        });
    }
}
