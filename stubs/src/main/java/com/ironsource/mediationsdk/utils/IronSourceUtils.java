// Stand-in for the IronSource SDK's IronSourceUtils: reports the stand-in's SDK version.
package com.ironsource.mediationsdk.utils;

public final class IronSourceUtils {
    private IronSourceUtils() {
    }

    public static String getSDKVersion() {
        return "7.2.1";
    }
}
