// Stand-in for the Unity Ads SDK's BannerErrorCode, written for this project's tests and example.
package com.unity3d.services.banners;

public enum BannerErrorCode {
    NATIVE_ERROR,
    NO_FILL
}
