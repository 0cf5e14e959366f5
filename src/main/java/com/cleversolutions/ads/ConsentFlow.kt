package com.cleversolutions.ads

import android.app.Activity

import androidx.annotation.MainThread

import com.cleversolutions.internal.consent.ConsentFlowController

/**
 * A class that represents the Consent Flow.
 *
 * Use this class when setting up and presenting a Consent Flow to gather user consent.
 *
 * Use the getters and setters to configure the Consent Flow.
 *
 * Set an OnDismissListener to handle the Consent Flow dismissal and determine
 * subsequent actions related to the status of the consent obtained.
 *
 * Call the [showIfRequired] or [show] methods to display the Consent Flow.
 */
class ConsentFlow(var isEnabled: Boolean = true) {

    /**
     * Privacy Policy of developer app.
     */
    var privacyPolicyUrl: String? = null

    /**
     * Listener will have called after Consent flow will dismiss.
     */
    var dismissListener: OnDismissListener? = null

    /**
     * Context to present Consent flow UI.
     */
    var uiContext: Activity? = null

    /**
     * Geography of device for test mode
     * impact way to handle according to the regulations
     * of the European Economic Area (EEA).
     */
    var debugGeography: Int = DebugGeography.EEA

    /**
     * Is the application will set for Testing mode for Consent Flow.
     */
    var forceTesting: Boolean = false

    /**
     * Sets privacyPolicyUrl and returns this same ConsentFlow, so the with* calls can be chained
     * on one instance.
     */
    fun withPrivacyPolicy(url: String?) = apply {
        privacyPolicyUrl = url
    }

    fun withDismissListener(listener: OnDismissListener?) = apply {
        dismissListener = listener
    }

    fun withUIContext(uiContext: Activity?) = apply {
        this.uiContext = uiContext
    }

    /**
     * No range check is done here; the value is expected to be one of the DebugGeography
     * constants.
     */
    fun withDebugGeography(debugGeography: Int) = apply {
        this.debugGeography = debugGeography
    }

    /**
     * Stored as given; combine with debugGeography to choose the region simulated while testing.
     */
    fun withForceTesting(forceTesting: Boolean) = apply {
        this.forceTesting = forceTesting
    }

    @MainThread
    fun showIfRequired() {
        // Passes false as force, unlike show(), so the controller decides whether the flow
        // is actually required; dismissListener still receives a Status value.
        ConsentFlowController.showConsentFlow(this, false)
    }

    @MainThread
    fun show() {
        // Passes true as force, the only difference from showIfRequired(), asking the
        // controller to present the flow regardless of whether consent is required.
        ConsentFlowController.showConsentFlow(this, true)
    }

    /**
     * Interface definition for a callback to be invoked Consent Flow dismissal.
     */
    interface OnDismissListener {
        /** Called when the Consent flow is dismissed. */
        fun onConsentFlowDismissed(status: Int)
    }

    /**
     * Flag obtained of Consent status.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Status {
        /**
         * Success codes are 3 to 5 and error codes start at 10, so a listener can split outcomes
         * by range.
         */
        companion object {
            /** Consent was obtained from user. */
            const val OBTAINED = 3
            /** Consent flow dismissed because not required for current user. */
            const val NOT_REQUIRED = 4
            /** Consent status is unavailable. */
            const val UNAVAILABLE = 5

            /** An internal error occurred when dismiss Consent flow. */
            const val INTERNAL_ERROR = 10
            /** Error occurred due to network failure. */
            const val NETWORK_ERROR = 11
            /** Provided wrong Context or Context is Destroyed. */
            const val CONTEXT_INVALID = 12
            /** Unable to present Consent flow because another Consent Flow still showing. */
            const val FLOW_STILL_SHOWING = 13
        }
    }

    /**
     * Geography of device for test mode
     * impact way to handle according to the regulations
     * of the European Economic Area (EEA).
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class DebugGeography {
        /**
         * DISABLED is 0, yet the property default is EEA, so test geography applies until changed.
         */
        companion object {
            /** Disable Debug Geography. */
            const val DISABLED = 0

            /** EEA (European Economic Area). */
            const val EEA = 1

            /** Not EEA (European Economic Area). */
            const val NOT_EEA = 2
        }
    }
}
