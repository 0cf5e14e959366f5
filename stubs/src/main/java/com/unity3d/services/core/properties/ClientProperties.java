// Stand-in for the Unity Ads SDK's ClientProperties, written for this project's tests and example.
package com.unity3d.services.core.properties;

import android.app.Activity;

public final class ClientProperties {
    private ClientProperties() {
    }

    public static void setActivity(Activity activity) {
        // Nothing is displayed by the stand-in, so it needs no current Activity.
    }
}
