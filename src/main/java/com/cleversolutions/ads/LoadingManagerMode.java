package com.cleversolutions.ads;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kotlin.annotation.MustBeDocumented;

/** Predefined Loading Manager modes values to specify auto-refresh behaviour and ad requests pool. */
public final class LoadingManagerMode {

    /** Predefined Loading Manager mode to optimise auto-refresh behaviour and ad requests pool size. */
    @Retention(RetentionPolicy.CLASS)
    @MustBeDocumented
    public @interface Def {}

    /**
     * Loading Mode for the <b>fastest requests</b> when you needs to have a previously loaded ad in Pool after the user action.
     */
    public static final int FastestRequests = 0;

    /**
     * Loading Mode for the <b>fast requests</b> to show highest ranked ad without loading during user action.
     */
    public static final int FastRequests = 1;

    /**
     * Loading Mode for <b>optimal performance</b> and fast refresh rate of the best ads.
     */
    public static final int Optimal = 2;

    /**
     * Loading Mode for <b>high performance</b>, decreased frequency of loading.
     */
    public static final int HighPerformance = 3;

    /**
     * Loading Mode for <b>highest CPM</b> with optimized refresh rate.
     */
    public static final int HighestPerformance = 4;

    /**
     * Automatic loading is fully disabled.
     */
    public static final int Manual = 5;

}
