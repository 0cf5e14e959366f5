// Stand-in for the AppLovin MAX SDK's MaxReward: an empty marker handed to onUserRewarded.
package com.applovin.mediation;

public final class MaxReward {
}
