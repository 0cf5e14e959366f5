// Stand-in for the Audience Network SDK's BuildConfig: the version constant read by reflection.
package com.facebook.ads;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.8.0";

    private BuildConfig() {
    }
}
