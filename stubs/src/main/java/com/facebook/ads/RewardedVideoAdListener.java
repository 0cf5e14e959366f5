// Stand-in for the Audience Network SDK's RewardedVideoAdListener, written for this project's tests and example.
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();
    void onRewardedVideoClosed();
}
