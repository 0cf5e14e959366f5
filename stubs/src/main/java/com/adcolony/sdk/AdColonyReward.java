// Stand-in for the AdColony SDK's AdColonyReward, written for this project's tests and example: an empty marker.
package com.adcolony.sdk;

public class AdColonyReward {
    AdColonyReward() {
    }
}
