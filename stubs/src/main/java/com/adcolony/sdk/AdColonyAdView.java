// Stand-in for the AdColony SDK's AdColonyAdView: a plain FrameLayout; no ads are fetched.
package com.adcolony.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AdColonyAdView extends FrameLayout {
    private final String zoneId;
    private AdColonyAdViewListener listener;
    private boolean opened;

    AdColonyAdView(Context context, String zoneId, AdColonyAdSize size, AdColonyAdViewListener listener) {
        super(context);
        this.zoneId = zoneId;
        this.listener = listener;
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(size.width * density));
        setMinimumHeight(Math.round(size.height * density));
    }

    public String getZoneId() {
        return zoneId;
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The banner counts as opened the first time it is on screen.
        if (!opened && listener != null) {
            opened = true;
            AdColonyAdViewListener target = listener;
            AdColony.post(() -> target.onOpened(this));
        }
    }
}
