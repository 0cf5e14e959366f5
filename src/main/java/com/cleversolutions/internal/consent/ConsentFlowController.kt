package com.cleversolutions.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.annotation.MainThread
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.ConsentStatus
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.R
import com.cleversolutions.internal.ServiceContext

/**
 * Shows the consent dialog of a [ConsentFlow], stores the user's answer in the settings and
 * reports a [ConsentFlow.Status] to the flow's dismiss listener.
 */
internal object ConsentFlowController {

    /**
     * Read through isShowing, so a dialog closed any way other than by an answer no longer blocks
     * a new flow.
     */
    private var dialog: Dialog? = null

    /**
     * With [force] the dialog is shown even when consent is not required: outside the EEA, or
     * already answered.
     */
    @MainThread
    fun showConsentFlow(flow: ConsentFlow, force: Boolean) {
        // The debug geography applies only in testing mode; otherwise the region is unknown and
        // the flow counts as required.
        val notEEA = flow.forceTesting && flow.debugGeography == ConsentFlow.DebugGeography.NOT_EEA
        val activity = flow.uiContext ?: ServiceContext.activityOrNull
        // The order decides the reported status. A disabled flow is UNAVAILABLE even while a
        // dialog is showing, and without force an already answered user gets NOT_REQUIRED before
        // the showing check is reached.
        val status = when {
            !flow.isEnabled -> ConsentFlow.Status.UNAVAILABLE
            !force && (notEEA || CAS.settings.userConsent != ConsentStatus.UNDEFINED) ->
                ConsentFlow.Status.NOT_REQUIRED
            dialog?.isShowing == true -> ConsentFlow.Status.FLOW_STILL_SHOWING
            activity == null -> ConsentFlow.Status.CONTEXT_INVALID
            else -> {
                show(flow, activity)
                // Returns here so that the dismiss listener is called only once, when the user
                // answers.
                return
            }
        }
        flow.dismissListener?.onConsentFlowDismissed(status)
    }

    private fun show(flow: ConsentFlow, activity: Activity) {
        val dialog = DialogFactory.create(activity)
        this.dialog = dialog
        // One listener serves both buttons. Only the accept id gives ACCEPTED, and the consent is
        // stored before the dismiss callback so the listener already sees it.
        val answer = View.OnClickListener {
            CAS.settings.userConsent =
                if (it.id == R.id.cas_consent_accept) ConsentStatus.ACCEPTED else ConsentStatus.DENIED
            this.dialog = null
            dialog.dismiss()
            flow.dismissListener?.onConsentFlowDismissed(ConsentFlow.Status.OBTAINED)
        }
        // These non-null assertions require the dialog layout to contain the accept, decline and
        // privacy views.
        dialog.findViewById<View>(R.id.cas_consent_accept)!!.setOnClickListener(answer)
        dialog.findViewById<View>(R.id.cas_consent_decline)!!.setOnClickListener(answer)
        val policy = dialog.findViewById<View>(R.id.cas_consent_privacy)!!
        val url = flow.privacyPolicyUrl
        // A null or empty policy URL hides the privacy link.
        if (url.isNullOrEmpty())
            policy.visibility = View.GONE
        else
            policy.setOnClickListener { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        dialog.show()
    }
}
