// Stand-in for the Yandex Mobile Ads SDK's MobileAds, written for this project's tests and example: reports the library version.
package com.yandex.mobile.ads.common;

public final class MobileAds {
    private static final String LIBRARY_VERSION = "5.0.0";

    private MobileAds() {
    }

    public static String getLibraryVersion() {
        return LIBRARY_VERSION;
    }
}
