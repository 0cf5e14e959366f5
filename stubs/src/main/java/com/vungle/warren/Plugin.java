// Stand-in for the Vungle SDK's Plugin, written for this project's tests and example.
package com.vungle.warren;

public final class Plugin {
    /** Values passed to addWrapperInfo(), for tests to read back. */
    public static VungleApiClient.WrapperFramework wrapperFramework;
    public static String wrapperVersion;

    private Plugin() {
    }

    public static void addWrapperInfo(VungleApiClient.WrapperFramework framework, String version) {
        wrapperFramework = framework;
        wrapperVersion = version;
    }
}
