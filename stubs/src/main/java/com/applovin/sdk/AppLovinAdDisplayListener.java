// Stand-in for the AppLovin SDK's AppLovinAdDisplayListener, written for this project's tests and example.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);
    void adHidden(AppLovinAd ad);
}
