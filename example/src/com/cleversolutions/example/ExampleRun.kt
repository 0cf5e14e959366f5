package com.cleversolutions.example

import android.os.Looper
import android.provider.Settings
import android.view.View
import com.cleversolutions.ads.android.R
import localserver.LocalServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

/**
 * Starts the example app under Robolectric and lets it run, as the device's user: it accepts
 * the consent dialog and waits until the integration report is done.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        LocalServer.start()
        // Robolectric logs go to stdout so the run can be followed.
        ShadowLog.stream = System.out
        // The device's id, which the integration report turns into the test device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ANDROID_ID, "example-device")
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // If no consent dialog is open, nothing is clicked.
        ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.cas_consent_accept)?.performClick()
        // Wall-clock cap of 60 000 ms. The loop ends earlier once the integration helper logs a
        // line containing "[ Pangle ]".
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline &&
            ShadowLog.getLogsForTag("CASIntegrationHelper").none { "[ Pangle ]" in it.msg }) {
            // Advances the main looper by 100 ms so posted callbacks run. The short sleep gives
            // background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }
}
