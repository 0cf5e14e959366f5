// Stand-in for the Yandex Mobile Ads SDK's RewardedAdEventListener, written for this project's tests and example.
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdRequestError;

public interface RewardedAdEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onAdShown();

    void onRewarded(Reward reward);

    void onAdDismissed();

    void onLeftApplication();

    void onReturnedToApplication();
}
