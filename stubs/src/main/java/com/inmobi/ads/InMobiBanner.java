// Stand-in for the InMobi SDK's InMobiBanner, written for this project's tests and example: a plain FrameLayout; no ads are fetched.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

import org.json.JSONObject;

import java.util.Map;

public class InMobiBanner extends FrameLayout {

    public enum AnimationType { ANIMATION_OFF }

    private final long placementId;
    private BannerAdEventListener listener;
    private Map<String, String> extras;
    private boolean autoRefresh = true;
    private AnimationType animationType;
    private boolean destroyed;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setEnableAutoRefresh(boolean enable) {
        autoRefresh = enable;
    }

    public void setAnimationType(AnimationType type) {
        animationType = type;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void load(Context context) {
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

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }

    // A fetch only reports the bid; a load reports the ad as ready to display.
    private void request(boolean fetchOnly) {
        // No request is sent: a positive placement id always succeeds with a bid of 0.0 and an
        // empty bid info, while the InMobi SDK fetches an ad and reports its real bid; a destroyed
        // banner, or one with no listener when the task runs, hears nothing.
        new Handler(Looper.getMainLooper()).post(() -> {
            BannerAdEventListener target = listener;
            if (destroyed || target == null) {
                return;
            }
            if (placementId <= 0) {
                InMobiAdRequestStatus status = new InMobiAdRequestStatus(
                        InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill");
                if (fetchOnly) {
                    target.onAdFetchFailed(this, status);
                } else {
                    target.onAdLoadFailed(this, status);
                }
                return;
            }
            AdMetaInfo info = new AdMetaInfo(0.0, new JSONObject());
            if (fetchOnly) {
                target.onAdFetchSuccessful(this, info);
            } else {
                target.onAdLoadSucceeded(this, info);
            }
        });
    }
}
