// Stand-in for the FairBid SDK's Constants, written for this project's tests and example.
package com.fyber.fairbid.internal;

public final class Constants {

    public enum AdType { BANNER }

    private Constants() {
    }
}
