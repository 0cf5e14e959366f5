// Stand-in for the FairBid SDK's internal banner options, written for this project's tests and example: holds the container.
package com.fyber.fairbid.ads.banner;

import android.view.ViewGroup;

public final class InternalBannerOptions {

    final ViewGroup container;

    InternalBannerOptions(ViewGroup container) {
        this.container = container;
    }
}
