// Stand-in for the Vungle SDK's AdConfig, written for this project's tests and example: it only holds values.
package com.vungle.warren;

public class AdConfig {
    boolean muted;
    AdSize adSize = AdSize.BANNER;

    public AdConfig() {
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public enum AdSize {
        BANNER(320, 50),
        BANNER_LEADERBOARD(728, 90),
        BANNER_SHORT(300, 50),
        VUNGLE_MREC(300, 250);

        final int width;
        final int height;

        AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
