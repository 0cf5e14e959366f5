// Stand-in for the AppLovin MAX SDK's MaxAd: the network name and per-impression revenue of a loaded ad.
package com.applovin.mediation;

public final class MaxAd {
    private final String networkName;
    private final double revenue;

    public MaxAd(String networkName, double revenue) {
        this.networkName = networkName;
        this.revenue = revenue;
    }

    public String getNetworkName() {
        return networkName;
    }

    public double getRevenue() {
        return revenue;
    }
}
