// Stand-in for the AdColony SDK's AdColonyAdViewListener, written for this project's tests and example.
package com.adcolony.sdk;

public abstract class AdColonyAdViewListener {
    public AdColonyAdViewListener() {
    }

    public void onRequestFilled(AdColonyAdView ad) {
    }

    public void onRequestNotFilled(AdColonyZone zone) {
    }

    public void onOpened(AdColonyAdView ad) {
    }

    public void onClicked(AdColonyAdView ad) {
    }

    public void onLeftApplication(AdColonyAdView ad) {
    }

    public void onClosed(AdColonyAdView ad) {
    }
}
