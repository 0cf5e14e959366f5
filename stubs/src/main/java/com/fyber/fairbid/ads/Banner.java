// Stand-in for the FairBid SDK's Banner, written for this project's tests and example: holds the shared banner listener.
package com.fyber.fairbid.ads;

import com.fyber.fairbid.ads.banner.BannerListener;

public final class Banner {

    private static BannerListener listener;

    private Banner() {
    }

    public static void setBannerListener(BannerListener value) {
        listener = value;
    }

    // Read by the stand-in's BannerAdView, which reports to this listener unless it has its own.
    public static BannerListener getBannerListener() {
        return listener;
    }
}
