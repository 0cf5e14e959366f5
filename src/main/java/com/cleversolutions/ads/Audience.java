package com.cleversolutions.ads;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Values to specify to which audiences ad should be tagged */
public final class Audience {

    /** Status of matching to the audience. */
    @Retention(RetentionPolicy.CLASS)
    public @interface Def {}

    /** The current state is not set, or there are no reliable data. */
    public static final int UNDEFINED = 0;

    /** Belongs to the children audience. */
    public static final int CHILDREN = 1;

    /** Does not belong to the children audience. */
    public static final int NOT_CHILDREN = 2;

}
