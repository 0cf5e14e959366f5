/*
 * Holds one mediation network entry: its network, label, a settings JSON string, a level and a
 * load mode. Two entries match when their net and label match. Typed getters parse settings on
 * every call. When settings equals demoId, they return the given demo value instead of reading
 * JSON.
 */
package com.cleversolutions.internal.mediation

import androidx.annotation.Keep
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationLoadMode
import org.json.JSONObject

@Keep
data class MediationInfoData(
    override var net: String = "",
    override var label: String = "",
    override var settings: String = "",
    override var lvl: Int = 0,
    var load_mode: Int = MediationLoadMode.SingleRequest
) : MediationInfo {

    companion object {
        const val demoId = "DEMO"
    }

    /**
     * For example, net "A" with label "b" gives "A_b", and an empty label gives just "A".
     */
    override val identifier: String
        get() = if (label.isEmpty()) net else net + '_' + label

    override fun setLoadingModeDefault(mode: Int) {
        // Only Unknown or SingleRequest are replaced, so an explicit Default or SingleCache is
        // kept; new instances start at SingleRequest and accept the default.
        if (load_mode == MediationLoadMode.Unknown
            || load_mode == MediationLoadMode.SingleRequest
        ) {
            load_mode = mode
        }
    }

    override val isDemo: Boolean
        get() = settings == demoId

    override fun toString(): String {
        return if (settings.isEmpty()) "$identifier with no data"
        else identifier + " with " + settings
    }

    /**
     * Equality and hashCode use net and label only; settings, lvl and load_mode are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is MediationInfoData) return false
        return net == other.net && label == other.label
    }

    override fun hashCode(): Int = 31 * net.hashCode() + label.hashCode()

    @Deprecated("Not used")
    val isBlocked: Boolean
        get() = false

    override fun readSettings(): JSONObject {
        // Parsed again on each call; settings that are not valid JSON make org.json throw
        // JSONException.
        return JSONObject(settings)
    }

    override fun getString(field: String, demo: String, defVal: String?): String {
        if (isDemo) return demo
        // A missing or empty field falls back to defVal; with no defVal an Error is thrown.
        val value = JSONObject(settings).optString(field, "")
        if (value.isEmpty()) {
            if (defVal != null) return defVal
            throw Error("Empty ID")
        }
        return value
    }

    override fun getInt(field: String, demo: Int, defVal: Int?): Int {
        if (isDemo) return demo
        val value = JSONObject(settings).optInt(field, 0)
        // A stored 0 counts as missing, so {"x":0} with defVal 5 returns 5, and without defVal it
        // throws.
        if (value == 0) {
            if (defVal != null) return defVal
            throw Error("Empty ID")
        }
        return value
    }

    override fun getLong(field: String, demo: Long, defVal: Long?): Long {
        if (isDemo) return demo
        val value = JSONObject(settings).optLong(field, 0)
        // As with getInt, 0L counts as missing.
        if (value == 0L) {
            if (defVal != null) return defVal
            throw Error("Empty ID")
        }
        return value
    }
}
