// Stand-in for the Audience Network SDK's BidderTokenProvider: no token until the SDK is initialized.
package com.facebook.ads;

import android.content.Context;

public final class BidderTokenProvider {
    private BidderTokenProvider() {
    }

    public static String getBidderToken(Context context) {
        if (!AudienceNetworkAds.isInitialized(context)) {
            return null;
        }
        return "bidder-token-" + context.getPackageName();
    }
}
