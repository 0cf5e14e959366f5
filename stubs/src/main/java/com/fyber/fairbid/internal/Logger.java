// Stand-in for the FairBid SDK's Logger, written for this project's tests and example: keeps the flags it is given.
package com.fyber.fairbid.internal;

public final class Logger {

    // Values passed in by the caller, kept for tests to read back.
    public static boolean debugLogging;
    public static boolean automationLogging;

    private Logger() {
    }

    public static void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    public static void enableAutomationLogging() {
        automationLogging = true;
    }

    public static void disableAutomationLogging() {
        automationLogging = false;
    }
}
