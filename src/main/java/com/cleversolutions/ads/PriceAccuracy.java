package com.cleversolutions.ads;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kotlin.annotation.MustBeDocumented;

/** Specifies the reported cost accuracy. */
public final class PriceAccuracy {

    /** Selects the appropriate price accuracy type. */
    @Retention(RetentionPolicy.CLASS)
    @MustBeDocumented
    public @interface Def {}

    /** Specifies the effective cost against the current Bid floor. */
    public static final int FLOOR = 0;

    /** Specifies the real effective cost. */
    public static final int BID = 1;

    /**
     * Specifies the cost as a hidden value defined by the conditions of the ad partner.
     */
    public static final int UNDISCLOSED = 2;

}
