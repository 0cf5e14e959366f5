// Stand-in for the FairBid SDK's AdDisplay, written for this project's tests and example: a type only.
package com.fyber.fairbid.common.lifecycle;

public class AdDisplay {
}
