// Stand-in for the FairBid SDK's CachedAd, written for this project's tests and example.
package com.fyber.fairbid.mediation.abstr;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.mediation.request.MediationRequest;

public interface CachedAd {

    AdDisplay show(MediationRequest request);

    boolean isAvailable();
}
