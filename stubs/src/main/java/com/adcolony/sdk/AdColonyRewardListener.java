// Stand-in for the AdColony SDK's AdColonyRewardListener, written for this project's tests and example.
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}
