// Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener, written for this project's tests and example.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
