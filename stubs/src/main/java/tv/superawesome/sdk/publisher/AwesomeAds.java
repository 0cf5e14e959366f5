// Stand-in for the SuperAwesome SDK's AwesomeAds, written for this project's tests and example: initialising only records the call.
package tv.superawesome.sdk.publisher;

import android.app.Application;

public final class AwesomeAds {

    // Values passed in by the caller, kept for tests to read back.
    public static boolean initialised;
    public static boolean loggingEnabled;

    private AwesomeAds() {
    }

    public static void init(Application application, boolean loggingEnabled) {
        AwesomeAds.loggingEnabled = loggingEnabled;
        initialised = true;
    }
}
