// Stand-in for the MoPub SDK's MoPubLog, written for this project's tests and example: only the nested LogLevel.
package com.mopub.common.logging;

public final class MoPubLog {
    private MoPubLog() {
    }

    public enum LogLevel {
        DEBUG,
        NONE
    }
}
