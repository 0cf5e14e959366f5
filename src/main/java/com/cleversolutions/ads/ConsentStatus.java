package com.cleversolutions.ads;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Values to specify is user gave consent for collection of data when show ads.
 */
public final class ConsentStatus {

    /** Status of user consent. */
    @Retention(RetentionPolicy.CLASS)
    public @interface Def {}

    /** User consent info not available. */
    public static final int UNDEFINED = 0;

    /** User gave the consent. */
    public static final int ACCEPTED = 1;

    /** User denied the consent. */
    public static final int DENIED = 2;

}
