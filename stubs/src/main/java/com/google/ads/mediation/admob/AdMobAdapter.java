// Stand-in for the Google Mobile Ads SDK's AdMobAdapter, written for this project's tests and example: only its class is used, as the key of a request's extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
