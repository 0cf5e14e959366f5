// Stand-in for the Audience Network SDK's AdSettings: keeps the last values in public fields for tests to read.
package com.facebook.ads;

public final class AdSettings {
    /** Null until setDataProcessingOptions is called. */
    public static String[] dataProcessingOptions;
    public static int dataProcessingCountry;
    public static int dataProcessingState;
    public static boolean mixedAudience;

    private AdSettings() {
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
    }

    public static void setMixedAudience(boolean value) {
        mixedAudience = value;
    }
}
