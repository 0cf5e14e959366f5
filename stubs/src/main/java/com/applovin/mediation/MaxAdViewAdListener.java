// Stand-in for the AppLovin MAX SDK's MaxAdViewAdListener, written for this project's tests and example.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);
    void onAdCollapsed(MaxAd ad);
}
