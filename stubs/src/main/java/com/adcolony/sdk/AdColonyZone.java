// Stand-in for the AdColony SDK's AdColonyZone, written for this project's tests and example.
package com.adcolony.sdk;

public class AdColonyZone {
    static final int TYPE_INTERSTITIAL = 0;
    static final int TYPE_BANNER = 1;

    private final String zoneId;
    private final int zoneType;
    private final boolean valid;
    private final boolean rewarded;

    AdColonyZone(String zoneId, int zoneType, boolean valid, boolean rewarded) {
        this.zoneId = zoneId;
        this.zoneType = zoneType;
        this.valid = valid;
        this.rewarded = rewarded;
    }

    public String getZoneID() {
        return zoneId;
    }

    public int getZoneType() {
        return zoneType;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isRewarded() {
        return rewarded;
    }
}
