// Stand-in for the Google Mobile Ads SDK's RewardItem, written for this project's tests and example: carries no details.
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
    RewardItem() {
    }
}
