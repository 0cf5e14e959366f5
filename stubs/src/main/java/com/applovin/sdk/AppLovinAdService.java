// Stand-in for the AppLovin SDK's AppLovinAdService: hands out an ad on the main looper; an empty zone gets no fill (204).
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public final class AppLovinAdService {
    AppLovinAdService() {
    }

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        deliver(size != null, listener);
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        deliver(zoneId != null && !zoneId.isEmpty(), listener);
    }

    private void deliver(boolean fill, AppLovinAdLoadListener listener) {
        // Unlike the SDK, no request is made; fill depends only on the argument.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                listener.adReceived(new AppLovinAd() { });
            } else {
                listener.failedToReceiveAd(204);
            }
        });
    }
}
