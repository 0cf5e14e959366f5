// Stand-in for the MoPub SDK's MoPub entry point, written for this project's tests and example: no ads are fetched.
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MoPub {
    public static final String SDK_VERSION = "5.18.0";

    /** The configuration passed to initializeSdk(), for tests to read back. */
    public static SdkConfiguration configuration;

    private static boolean initialized;

    private MoPub() {
    }

    public static boolean isSdkInitialized() {
        return initialized;
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration,
            SdkInitializationListener listener) {
        MoPub.configuration = configuration;
        // This turns true at once here, while MoPub reports it only after its setup finishes.
        initialized = true;
        new Handler(Looper.getMainLooper()).post(listener::onInitializationFinished);
    }
}
