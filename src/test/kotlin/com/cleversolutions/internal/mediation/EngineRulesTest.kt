/*
 * Tests three engine parts without a manager. MediationInfoData reads its settings or falls back
 * to demo values, a MediationAgentBase moves through request statuses and back-off, and
 * AgentLoader times out only the agent it tracks. The statuses are checked as raw numbers: 1 while
 * requesting, 3 after a failure given 3, 2 after a timeout and 0 after success.
 */
package com.cleversolutions.internal.mediation

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {

    /**
     * Inside this class the name Unit means this agent, not Kotlin's Unit. It counts timeouts so
     * the loader test can tell which agent timed out.
     */
    private class Unit : MediationAgentBase() {
        var timeouts = 0
        override fun onRequestTimeout() {
            super.onRequestTimeout()
            timeouts++
        }
    }

    @Test
    fun settingsOrDemoValues() {
        val real = MediationInfoData("AdMob", "a", "{\"inter_Id\":\"id-1\",\"count\":3}")
        assertEquals("AdMob_a", real.identifier)
        assertEquals("id-1", real.getString("inter_Id", "demo-id"))
        assertEquals(3, real.getInt("count", 9))
        // For real settings, a missing key gives the third argument rather than the demo value.
        assertEquals("fallback", real.getString("missing", "demo-id", "fallback"))
        assertEquals(7L, real.getLong("missing", 1L, 7L))
        // With no third argument, a missing key throws an Error instead of giving the demo value.
        assertTrue(runCatching { real.getInt("missing", 9) }.exceptionOrNull() is Error)
        val demo = MediationInfoData("AdMob", "", MediationInfoData.demoId)
        assertTrue(demo.isDemo)
        assertEquals("demo-id", demo.getString("inter_Id", "demo-id"))
        assertEquals(9, demo.getInt("count", 9))
    }

    @Test
    fun requestStatesAndBackOff() {
        val unit = Unit()
        unit.beginRequest()
        assertEquals(1, unit.currStatus)
        unit.onRequestFailed(-1L, 3)
        assertEquals(3, unit.currStatus)
        assertFalse("a failure waits out the back-off", unit.isRequestAllowed)
        // A timeout lifts the back-off left by the failure just before it.
        unit.onRequestTimeout()
        assertTrue("a timeout may retry at once", unit.isRequestAllowed)
        unit.onRequestFailed(0L, 3)
        assertTrue(unit.isRequestAllowed)
        unit.onRequestFailed(60_000L, 4)
        assertFalse(unit.isRequestAllowed)
        // Success clears the 60 000 back-off and resets the status to 0.
        unit.onRequestSuccess()
        assertEquals(0, unit.currStatus)
        assertTrue(unit.isRequestAllowed)
    }

    @Test
    fun loaderTimesOutOnlyTheTrackedRequest() {
        val loader = AgentLoader()
        val first = Unit()
        val second = Unit()
        loader.setAgent(first)
        loader.start()
        assertEquals(1, first.currStatus)
        loader.setAgent(second)
        loader.start()
        assertTrue(loader.isCurrent(second))
        // Moves the main looper's clock past AGENT_TIMEOUT so that the timeout scheduled there can
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(AgentLoader.AGENT_TIMEOUT + 1000, TimeUnit.MILLISECONDS)
        val deadline = System.currentTimeMillis() + 5000
        // Polls real time for up to 5 s instead of assuming the timeout callback ran inside
        // idleFor.
        while (second.timeouts == 0 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // The first agent was replaced before the timeout, so it is never timed out and stays at
        // status 1.
        assertEquals(0, first.timeouts)
        assertEquals(1, second.timeouts)
        assertEquals(2, second.currStatus)
        assertTrue("the timed out request stays current until the caller moves on", loader.isCurrent(second))
    }
}
