// Stand-in for the FairBid SDK's ImpressionData, written for this project's tests and example.
package com.fyber.fairbid.ads;

public final class ImpressionData {

    public enum PriceAccuracy { UNDISCLOSED }

    private final double netPayout;
    private final PriceAccuracy priceAccuracy;
    private final String currency;
    private final String demandSource;

    public ImpressionData(double netPayout, PriceAccuracy priceAccuracy, String currency,
                          String demandSource) {
        this.netPayout = netPayout;
        this.priceAccuracy = priceAccuracy;
        this.currency = currency;
        this.demandSource = demandSource;
    }

    public double getNetPayout() {
        return netPayout;
    }

    public PriceAccuracy getPriceAccuracy() {
        return priceAccuracy;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDemandSource() {
        return demandSource;
    }
}
