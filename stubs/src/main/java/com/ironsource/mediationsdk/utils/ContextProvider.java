// Stand-in for the IronSource SDK's ContextProvider: a single instance; the stand-in shows nothing, so it keeps no activity.
package com.ironsource.mediationsdk.utils;

import android.app.Activity;

public final class ContextProvider {
    private static final ContextProvider INSTANCE = new ContextProvider();

    private ContextProvider() {
    }

    public static ContextProvider getInstance() {
        return INSTANCE;
    }

    public void updateActivity(Activity activity) {
        // Nothing is shown on screen, so the activity is not needed.
    }
}
