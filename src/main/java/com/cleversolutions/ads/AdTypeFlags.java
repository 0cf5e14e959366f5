/*
 * Ad types as single-bit flags, each a distinct power of two, so a set of types is built with
 * bitwise OR and tested with AND.
 */
package com.cleversolutions.ads;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kotlin.annotation.MustBeDocumented;

/** Bit flags of ad types, which can be combined. */
public final class AdTypeFlags {

    @Retention(RetentionPolicy.CLASS)
    @MustBeDocumented
    public @interface Def {}

    public static final int None = 0x0;
    public static final int Banner = 0x1;
    public static final int Interstitial = 0x2;
    public static final int Rewarded = 0x4;
    public static final int Native = 0x8;
    /**
     * Everything is the OR of all four single flags: 1 | 2 | 4 | 8 = 15.
     */
    public static final int Everything = 0xF;

}
