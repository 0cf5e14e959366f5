// Stand-in for the Vungle SDK's BuildConfig, written for this project's tests and example.
package com.vungle.warren;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.10.1";

    private BuildConfig() {
    }
}
