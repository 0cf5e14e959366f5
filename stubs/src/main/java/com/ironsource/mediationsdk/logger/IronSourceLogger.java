// Stand-in for the IronSource SDK's IronSourceLogger: only holds the tag type passed to LogListener.
package com.ironsource.mediationsdk.logger;

public final class IronSourceLogger {
    private IronSourceLogger() {
    }

    public enum IronSourceTag {
        API
    }
}
