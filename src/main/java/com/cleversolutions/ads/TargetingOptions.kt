package com.cleversolutions.ads

import android.location.Location

/**
 * User targeting that the networks receive with their requests.
 */
class TargetingOptions {
    /** Age in years, 0 when unknown. */
    var age = 0

    /** 0 unknown, 1 male, 2 female. */
    var gender = 0

    /**
     * Null sends no location; the Yandex agent skips it in that case.
     */
    var location: Location? = null

}
