// Stand-in for the AppLovin SDK's AppLovinAdVideoPlaybackListener, written for this project's tests and example.
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener {
    void videoPlaybackBegan(AppLovinAd ad);
    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
