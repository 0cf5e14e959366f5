// Stand-in for the MoPub SDK's MoPubReward, written for this project's tests and example: an empty marker.
package com.mopub.common;

public class MoPubReward {
    public MoPubReward() {
    }
}
