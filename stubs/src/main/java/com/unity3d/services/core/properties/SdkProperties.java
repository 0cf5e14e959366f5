// Stand-in for the Unity Ads SDK's SdkProperties, written for this project's tests and example.
package com.unity3d.services.core.properties;

public final class SdkProperties {
    private SdkProperties() {
    }

    public static String getVersionName() {
        return "3.7.5";
    }
}
