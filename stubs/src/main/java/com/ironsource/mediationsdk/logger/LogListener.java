// Stand-in for the IronSource SDK's LogListener, written for this project's tests and example.
package com.ironsource.mediationsdk.logger;

public interface LogListener {
    void onLog(IronSourceLogger.IronSourceTag tag, String message, int level);
}
