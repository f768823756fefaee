/*
 * Robolectric tests of how inflated ad screens tie slots to views. The voice screen must register
 * every slot in the id map. A registry inflated from a layout that lacks one of its ids must
 * report that slot as absent.
 */
package app.adman

import android.app.Activity
import app.ads.InflatedViewRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import rmg.droid.montecarlo.R
import ui.AdmanSlot
import ui.Orientation

@RunWith(RobolectricTestRunner::class)
class AdmanVoiceScreenTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun voiceScreenRegistersEverySlotOfItsLayout() {
        val view = AdmanVoiceScreen().create(Orientation.VOICE, activity)
        val ids = AdmanViewIdMap()
        // The map holds eight slots. The loop checks each lookup both ways: from slot to view, and
        // from view id back to slot.
        assertEquals(8, ids.size)
        for ((slot, id) in ids) {
            assertTrue(slot.toString(), view.hasView(slot))
            assertEquals(id, view.getView(slot).id)
            assertSame(slot, view.findByViewId(id).key)
        }
        assertTrue(view.hasView(AdmanSlot.ROOT))
    }

    @Test
    fun slotMissingFromTheLayoutIsReported() {
        // LEFT is paired with an id that the voice layout doesn't contain, so it should not
        // register.
        val ids = mapOf(AdmanSlot.CLOSE to R.id.adman_close, AdmanSlot.LEFT to R.id.sliderImage)
        val view = InflatedViewRegistry.inflate(activity, R.layout.adman_voice_custom, ids)
        assertTrue(view.hasView(AdmanSlot.CLOSE))
        assertFalse(view.hasView(AdmanSlot.LEFT))
        assertNull(view.getView(AdmanSlot.LEFT))
        // A slot that isn't in the map at all is also reported absent.
        assertFalse(view.hasView(AdmanSlot.BANNER))
    }
}
