package com.cleversolutions.ads;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes whether the user has granted consent for the sale of the data according to
 * California Consumer Privacy Act.
 */
public final class CCPAStatus {

    /** Status of user consent. */
    @Retention(RetentionPolicy.CLASS)
    public @interface Def {}

    /**
     * The explicit notice has not been given or contains invalid parameter.
     */
    public static final int UNDEFINED = 0;

    /**
     * The user has opted in to the sale of their personal information.
     */
    public static final int OPT_IN_SALE = 2;

    /**
     * The user has opted out of the sale of their personal information.
     */
    public static final int OPT_OUT_SALE = 1;

}
