// Stand-in for the InMobi SDK's AdMetaInfo, written for this project's tests and example: a bid and its details.
package com.inmobi.ads;

import org.json.JSONObject;

public final class AdMetaInfo {

    private final double bid;
    private final JSONObject bidInfo;

    public AdMetaInfo(double bid, JSONObject bidInfo) {
        this.bid = bid;
        this.bidInfo = bidInfo;
    }

    public double getBid() {
        return bid;
    }

    public JSONObject getBidInfo() {
        return bidInfo;
    }
}
