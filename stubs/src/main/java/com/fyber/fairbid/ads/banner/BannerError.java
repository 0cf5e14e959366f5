// Stand-in for the FairBid SDK's BannerError, written for this project's tests and example.
package com.fyber.fairbid.ads.banner;

import com.fyber.fairbid.ads.RequestFailure;

public final class BannerError {

    private final RequestFailure failure;
    private final String errorMessage;

    public BannerError(RequestFailure failure, String errorMessage) {
        this.failure = failure;
        this.errorMessage = errorMessage;
    }

    public RequestFailure getFailure() {
        return failure;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
