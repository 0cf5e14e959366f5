// Stand-in for the myTarget SDK's MyTargetManager, written for this project's tests and example: initialising only issues a local bidder token.
package com.my.target.common;

import android.content.Context;

import java.util.UUID;

public class MyTargetManager {

    // Value passed in by the caller, kept for tests to read back.
    public static boolean debugMode;

    private static String bidderToken = "";

    public MyTargetManager() {
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void initSdk(Context context) {
        if (bidderToken.isEmpty()) {
            bidderToken = UUID.randomUUID().toString();
        }
    }

    // Empty until the SDK is initialised.
    public static String getBidderToken(Context context) {
        return bidderToken;
    }
}
