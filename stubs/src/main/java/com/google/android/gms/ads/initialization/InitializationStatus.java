// Stand-in for the Google Mobile Ads SDK's InitializationStatus, written for this project's tests and example: carries no details.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
    public InitializationStatus() {
    }
}
