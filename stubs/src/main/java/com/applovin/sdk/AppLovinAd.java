// Stand-in for the AppLovin SDK's AppLovinAd: a marker for an ad handed out by AppLovinAdService.
package com.applovin.sdk;

public interface AppLovinAd {
}
