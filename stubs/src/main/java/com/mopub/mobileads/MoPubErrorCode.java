// Stand-in for the MoPub SDK's MoPubErrorCode, written for this project's tests and example.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    AD_NOT_AVAILABLE,
    SDK_NOT_INITIALIZED
}
