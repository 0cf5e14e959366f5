// Stand-in for the AppLovin SDK's AppLovinAdLoadListener, written for this project's tests and example.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);
    void failedToReceiveAd(int errorCode);
}
