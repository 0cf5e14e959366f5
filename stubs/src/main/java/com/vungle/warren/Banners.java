// Stand-in for the Vungle SDK's Banners, written for this project's tests and example: no ads are fetched.
package com.vungle.warren;

public final class Banners {
    private Banners() {
    }

    public static void loadBanner(String placement, String markup, BannerAdConfig config, LoadAdCallback callback) {
        Vungle.load(placement, callback);
    }

    public static VungleBanner getBanner(String placement, String markup, BannerAdConfig config,
            PlayAdCallback callback) {
        return Vungle.takeBanner(placement, config.adSize, callback);
    }
}
