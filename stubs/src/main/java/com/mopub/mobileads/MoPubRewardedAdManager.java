// Stand-in for the MoPub SDK's MoPubRewardedAdManager, written for this project's tests and example.
package com.mopub.mobileads;

import android.app.Activity;
import android.location.Location;

public final class MoPubRewardedAdManager {
    private MoPubRewardedAdManager() {
    }

    public static void updateActivity(Activity activity) {
        // Nothing is displayed by the stand-in, so it needs no current Activity.
    }

    public static final class RequestParameters {
        public final String keywords;
        public final String userDataKeywords;
        public final Location location;

        public RequestParameters(String keywords, String userDataKeywords, Location location) {
            this.keywords = keywords;
            this.userDataKeywords = userDataKeywords;
            this.location = location;
        }
    }
}
