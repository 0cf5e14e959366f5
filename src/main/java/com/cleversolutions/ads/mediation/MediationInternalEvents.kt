/*
 * Declares how to register an event handler per ad type and optional size, and how to fetch units
 * by ad type, bid flag and size.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

/**
 * Notifies of internal events between mediation networks.
 */
interface MediationInternalEvents {

    interface Handler {
        fun onEvent(unit: MediationUnit, type: Int)
    }

    fun setHandler(handler: Handler?, type: AdType, size: AdSize?)

    fun getData(type: AdType, bid: Boolean, size: AdSize?): List<MediationUnit>?
}
