/*
 * Holds read-only initialization results: a nullable error and country code, the manager, and a
 * consent flag.
 */
package com.cleversolutions.ads

class InitialConfiguration(
    val error: String?,
    val manager: MediationManager,
    val countryCode: String?,
    val isConsentRequired: Boolean
)
