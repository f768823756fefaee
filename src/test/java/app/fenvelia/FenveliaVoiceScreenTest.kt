package app.fenvelia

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
import ui.FenveliaSlot
import ui.Orientation

@RunWith(RobolectricTestRunner::class)
class FenveliaVoiceScreenTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun voiceScreenRegistersEverySlotOfItsLayout() {
        val view = FenveliaVoiceScreen().create(Orientation.VOICE, activity)
        val ids = FenveliaViewIdMap()
        assertEquals(8, ids.size)
        for ((slot, id) in ids) {
            assertTrue(slot.toString(), view.hasView(slot))
            assertEquals(id, view.getView(slot).id)
            assertSame(slot, view.findByViewId(id).key)
        }
        assertTrue(view.hasView(FenveliaSlot.ROOT))
    }

    @Test
    fun slotMissingFromTheLayoutIsReported() {
        val ids = mapOf(FenveliaSlot.CLOSE to R.id.fenvelia_close, FenveliaSlot.LEFT to R.id.sliderImage)
        val view = InflatedViewRegistry.inflate(activity, R.layout.fenvelia_voice_custom, ids)
        assertTrue(view.hasView(FenveliaSlot.CLOSE))
        assertFalse(view.hasView(FenveliaSlot.LEFT))
        assertNull(view.getView(FenveliaSlot.LEFT))
        assertFalse(view.hasView(FenveliaSlot.BANNER))
    }
}
