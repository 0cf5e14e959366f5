// Stand-in for the FairBid SDK's RequestFailure, written for this project's tests and example.
package com.fyber.fairbid.ads;

public enum RequestFailure { UNKNOWN, NO_FILL }
