// Stand-in for the Vungle SDK's VungleSettings, written for this project's tests and example: it only holds values.
package com.vungle.warren;

public final class VungleSettings {
    public final boolean androidIdOptOut;
    public final long minimumSpaceForAd;
    public final long minimumSpaceForInit;
    public final boolean bannerRefreshDisabled;

    private VungleSettings(Builder builder) {
        androidIdOptOut = builder.androidIdOptOut;
        minimumSpaceForAd = builder.minimumSpaceForAd;
        minimumSpaceForInit = builder.minimumSpaceForInit;
        bannerRefreshDisabled = builder.bannerRefreshDisabled;
    }

    public static final class Builder {
        private boolean androidIdOptOut;
        private long minimumSpaceForAd;
        private long minimumSpaceForInit;
        private boolean bannerRefreshDisabled;

        public Builder() {
        }

        public Builder setAndroidIdOptOut(boolean optOut) {
            androidIdOptOut = optOut;
            return this;
        }

        public Builder setMinimumSpaceForAd(long bytes) {
            minimumSpaceForAd = bytes;
            return this;
        }

        public Builder setMinimumSpaceForInit(long bytes) {
            minimumSpaceForInit = bytes;
            return this;
        }

        public Builder disableBannerRefresh() {
            bannerRefreshDisabled = true;
            return this;
        }

        public VungleSettings build() {
            return new VungleSettings(this);
        }
    }
}
