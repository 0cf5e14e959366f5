/*
 * Checks public helpers against fixed screen configurations. It covers the banner sizes chosen
 * from the screen's width and orientation, their conversion to pixels, the ad type flag bits and
 * the callback list of CASEvent. Each test reads the application through RuntimeEnvironment, so
 * the @Config qualifiers on that test decide the screen it sees.
 */
package com.cleversolutions.ads

import android.content.res.Configuration
import org.robolectric.RuntimeEnvironment
import com.cleversolutions.basement.CASEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PublicApiTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    fun phoneSizes() {
        assertEquals(AdSize.BANNER, AdSize.getSmartBanner(context))
        val adaptive = AdSize.getAdaptiveBannerInScreen(context)
        assertEquals(360, adaptive.width)
        assertEquals(90, adaptive.height)
        assertTrue(adaptive.isAdaptive)
        // An adaptive size is expected to hold only in the orientation it was computed for, while
        // a fixed size such as BANNER holds in landscape as well.
        assertTrue(adaptive.isValidOrientation(Configuration.ORIENTATION_PORTRAIT))
        assertFalse(adaptive.isValidOrientation(Configuration.ORIENTATION_LANDSCAPE))
        assertTrue(AdSize.BANNER.isValidOrientation(Configuration.ORIENTATION_LANDSCAPE))
        // At xhdpi the density is 2, so the 320x50 dp BANNER becomes 640x100 px.
        assertEquals(640, AdSize.BANNER.widthPixels(context))
        assertEquals(100, AdSize.BANNER.heightPixels(context))
    }

    @Test
    @Config(qualifiers = "w1024dp-h300dp-land")
    fun tabletSizes() {
        assertEquals(AdSize.LEADERBOARD, AdSize.getSmartBanner(context))
        val adaptive = AdSize.getAdaptiveBannerInScreen(context)
        assertEquals(50, adaptive.height)
        assertTrue(adaptive.isValidOrientation(Configuration.ORIENTATION_LANDSCAPE))
        assertFalse(adaptive == AdSize(1024, 50))
    }

    @Test
    fun adTypeFlagsCombine() {
        val flags = AdType.values().fold(0) { acc, type -> acc or type.toFlag() }
        assertEquals(AdTypeFlags.Everything, flags)
        assertEquals(AdTypeFlags.None, AdType.None.toFlag())
        assertEquals(AdTypeFlags.Rewarded, AdType.Rewarded.toFlag())
    }

    @Test
    fun eventsRunNewestFirstAndSurviveFailures() {
        val event = CASEvent<StringBuilder>()
        val a = StringBuilder("a")
        val b = StringBuilder("b")
        val failing = StringBuilder("x")
        event.add(a)
        event.add(failing)
        event.add(b)
        event.add(a)
        // There are four adds but a count of 3, because adding a callback that is already present
        // does not store it twice.
        assertEquals(3, event.count())
        val seen = StringBuilder()
        // The failing callback's exception must not stop the others. The callbacks that remove
        // themselves during the invocation leave only failing behind.
        event.invokeEvent {
            if (this === failing) throw IllegalStateException("callback fails")
            seen.append(this)
            event.remove(this)
        }
        assertEquals("ab", seen.toString())
        assertEquals(1, event.count())
        assertTrue(event.contains(failing))
        // The result of minus is discarded, so isEmpty passing means minus removes the callback
        // from this event in place.
        event.minus(failing)
        assertTrue(event.isEmpty)
    }
}
