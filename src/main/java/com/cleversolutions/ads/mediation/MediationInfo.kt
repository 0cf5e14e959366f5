package com.cleversolutions.ads.mediation

import org.json.JSONObject

/**
 * Provides access to mediation network settings.
 */
interface MediationInfo {

    /**
     * Unique identifier for mediation object.
     */
    val identifier: String

    /**
     * Indicates the current 'level' of this info.
     */
    val lvl: Int

    /**
     * The network of this Mediation [MediationAgent].
     */
    val net: String

    /**
     * Dedicated Agent Label.
     */
    val label: String

    /**
     * Get the settings as entrance json.
     */
    val settings: String

    /**
     * Read AgentInfo from network settings.
     * @return [JSONObject] - create and read settings JSON structure.
     */
    fun readSettings(): JSONObject

    /**
     * Read string value from network settings by key [field]
     * @param field Name of field to get value.
     * @param demo Using for demo application.
     * @param defVal Value will returned if field is missing.
     *
     * @return [String] - value of field.
     */
    fun getString(field: String, demo: String, defVal: String? = null): String

    /**
     * Read int value from network settings by key [field].
     * @param field Name of field to get value.
     * @param demo Using for demo application.
     * @param defVal Value will returned if field is missing.
     *
     * @return [Int] value of field.
     */
    fun getInt(field: String, demo: Int, defVal: Int? = null): Int

    /**
     * Read long value from network settings by key [field].
     * @param field Name of field to get value.
     * @param demo Using for demo application.
     * @param defVal Value will returned if field is missing.
     *
     * @return [Long] value of field.
     */
    fun getLong(field: String, demo: Long, defVal: Long? = null): Long

    /**
     * No longer used by CAS SDK.
     */
    @Deprecated("Not used")
    fun setLoadingModeDefault(mode: Int)

    /**
     * Indicates whether demo mode is used.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    val isDemo: Boolean
}
