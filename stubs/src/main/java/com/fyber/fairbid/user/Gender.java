// Stand-in for the FairBid SDK's Gender, written for this project's tests and example.
package com.fyber.fairbid.user;

public enum Gender { MALE, FEMALE }
