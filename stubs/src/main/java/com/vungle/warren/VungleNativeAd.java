// Stand-in for the Vungle SDK's VungleNativeAd, written for this project's tests and example: its view is a plain FrameLayout.
package com.vungle.warren;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class VungleNativeAd {
    private final String placement;
    private PlayAdCallback callback;
    private FrameLayout view;
    private boolean started;

    VungleNativeAd(Context context, String placement, PlayAdCallback callback) {
        this.placement = placement;
        this.callback = callback;
        this.view = new FrameLayout(context);
    }

    public View renderNativeView() {
        if (!started && view != null) {
            started = true;
            PlayAdCallback target = callback;
            Vungle.post(() -> {
                target.onAdStart(placement);
                target.onAdViewed(placement);
            });
        }
        return view;
    }

    public void setAdVisibility(boolean visible) {
        // Viewability is not tracked by the stand-in.
    }

    public void finishDisplayingAd() {
        callback = null;
        view = null;
    }
}
