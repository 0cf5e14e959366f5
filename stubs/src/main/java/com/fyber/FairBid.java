// Stand-in for the FairBid SDK's FairBid entry point, written for this project's tests and example: starting only marks the SDK as started.
package com.fyber;

import android.app.Activity;

public final class FairBid {

    public static final String SDK_VERSION = "3.18.0";

    private static boolean started;

    private final String appId;
    private boolean autoRequesting = true;
    private boolean logsEnabled;

    private FairBid(String appId) {
        this.appId = appId;
    }

    public static boolean hasStarted() {
        return started;
    }

    public static FairBid configureForAppId(String appId) {
        return new FairBid(appId);
    }

    public FairBid disableAutoRequesting() {
        autoRequesting = false;
        return this;
    }

    public FairBid enableLogs() {
        logsEnabled = true;
        return this;
    }

    public void start(Activity activity) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("App id is empty");
        }
        // Only a flag is set; unlike the SDK, nothing is fetched, and the auto-requesting and log
        // settings have no effect.
        started = true;
    }

    public static final class Settings {

        // Value passed in by the caller, kept for tests to read back.
        public static boolean muted;

        private Settings() {
        }

        public static void setMuted(boolean value) {
            muted = value;
        }
    }
}
