// Stand-in for the Yandex Mobile Ads SDK's Reward, written for this project's tests and example: carries no details.
package com.yandex.mobile.ads.rewarded;

public final class Reward {
    Reward() {
    }
}
