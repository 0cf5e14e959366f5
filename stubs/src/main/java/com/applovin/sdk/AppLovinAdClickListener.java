// Stand-in for the AppLovin SDK's AppLovinAdClickListener, written for this project's tests and example.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
