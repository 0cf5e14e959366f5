/*
 * Initialises a demo manager and checks that initialize returns the manager CAS.manager holds. It
 * also checks that the init listener is called once, with success, on the main looper, and that
 * the demo id and demo mode are set.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManagerInitTest {

    @Test
    fun demoManagerInitializes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = ArrayList<Boolean>()
        var callbackOnMain = false
        val manager = CAS.buildManager()
            .withManagerId("demo")
            .withTestAdMode(true)
            .withInitListener { success, _ ->
                results.add(success)
                callbackOnMain = Looper.myLooper() == Looper.getMainLooper()
            }
            .initialize(activity)
        assertSame(manager, CAS.manager)
        // The result is not asserted, but the list check below fails if the listener never ran.
        idleUntil { results.isNotEmpty() }
        assertEquals(listOf(true), results)
        assertTrue(callbackOnMain)
        assertEquals("demo", manager.managerID)
        assertTrue(manager.isDemoAdMode)
    }
}
