// Stand-in for the FairBid SDK's BannerOptions, written for this project's tests and example.
package com.fyber.fairbid.ads.banner;

import android.view.ViewGroup;

public class BannerOptions {

    private ViewGroup container;

    public BannerOptions() {
    }

    public BannerOptions placeInContainer(ViewGroup container) {
        this.container = container;
        return this;
    }

    public InternalBannerOptions getInternalOptions() {
        return new InternalBannerOptions(container);
    }
}
