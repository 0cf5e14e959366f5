// Stand-in for the Unity Ads SDK's IUnityAdsInitializationListener, written for this project's tests and example.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
