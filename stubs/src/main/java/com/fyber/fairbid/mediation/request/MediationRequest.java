// Stand-in for the FairBid SDK's MediationRequest, written for this project's tests and example: holds the request settings.
package com.fyber.fairbid.mediation.request;

import com.fyber.fairbid.internal.Constants;

public class MediationRequest {

    private final Constants.AdType adType;
    private final int placementId;
    private int bannerRefreshInterval;

    public MediationRequest(Constants.AdType adType, int placementId) {
        this.adType = adType;
        this.placementId = placementId;
    }

    public void setBannerRefreshInterval(int seconds) {
        bannerRefreshInterval = seconds;
    }
}
