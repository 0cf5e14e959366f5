// Stand-in for the AppLovin SDK's AppLovinAdRewardListener: the adapters only pass null for it, so it has no callbacks.
package com.applovin.sdk;

public interface AppLovinAdRewardListener {
}
