// Stand-in for the AppLovin SDK's AppLovinSdkConfiguration: an empty marker handed to the init callback.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
