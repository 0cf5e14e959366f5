// Stand-in for the Vungle SDK's BannerAdConfig, written for this project's tests and example: it only holds values.
package com.vungle.warren;

public class BannerAdConfig extends AdConfig {
    public BannerAdConfig(AdConfig.AdSize adSize) {
        setAdSize(adSize);
    }
}
