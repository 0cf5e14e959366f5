/*
 * Drives the consent dialog through its outcomes and checks the status each flow passes to its
 * dismiss listener and the consent saved in the settings. One test answers a shown dialog; the
 * other takes the paths that end without one.
 */
package com.cleversolutions.ads

import android.app.Activity
import android.view.View
import com.cleversolutions.ads.ConsentFlow.Status
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.R
import com.cleversolutions.idleUntil
import com.cleversolutions.internal.ServiceContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {

    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty list.
     */
    private val statuses = ArrayList<Int>()

    private fun flow(enabled: Boolean = true) = ConsentFlow(enabled).withDismissListener(
        object : ConsentFlow.OnDismissListener {
            override fun onConsentFlowDismissed(status: Int) {
                statuses.add(status)
            }
        })

    private fun click(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)!!.performClick()

    @Test
    fun showInActivityAndAnswer() {
        // Before the service context is attached there is no activity, so this flow ends with a
        // context error.
        flow().show()
        // Robolectric does not start the manifest's CASInitProvider: attach as it would.
        ServiceContext.attach(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Waits until the context tracks the new activity as current.
        assertTrue(idleUntil { ServiceContext.activityOrNull === activity })
        // Without a UI context the flow takes the current activity.
        flow().show()
        // The first dialog is still open, so this flow ends at once.
        flow().show()
        click(R.id.cas_consent_accept)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf(Status.CONTEXT_INVALID, Status.FLOW_STILL_SHOWING, Status.OBTAINED), statuses)
        assertEquals(ConsentStatus.ACCEPTED, CAS.settings.userConsent)

        flow().withUIContext(activity).withPrivacyPolicy("https://app.test/privacy").show()
        click(R.id.cas_consent_privacy)
        // The privacy link starts an activity for the policy address.
        assertEquals("https://app.test/privacy", shadowOf(activity).nextStartedActivity.dataString)
        click(R.id.cas_consent_decline)
        assertEquals(Status.OBTAINED, statuses.last())
        assertEquals(ConsentStatus.DENIED, CAS.settings.userConsent)
    }

    @Test
    fun notRequiredOrUnavailableWithoutDialog() {
        CAS.settings.userConsent = ConsentStatus.UNDEFINED
        // A disabled flow ends as unavailable.
        flow(false).show()
        // Outside the EEA by the debug geography, no dialog is needed.
        flow().withForceTesting(true).withDebugGeography(ConsentFlow.DebugGeography.NOT_EEA).showIfRequired()
        CAS.settings.userConsent = ConsentStatus.DENIED
        // A consent already given, even a denial, needs no dialog.
        flow().showIfRequired()
        assertEquals(listOf(Status.UNAVAILABLE, Status.NOT_REQUIRED, Status.NOT_REQUIRED), statuses)
        assertNull(ShadowDialog.getLatestDialog())
    }
}
