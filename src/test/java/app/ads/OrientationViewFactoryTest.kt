package app.ads

import android.app.Activity
import org.junit.Assert.assertSame
import org.junit.Test
import ui.FenveliaView
import ui.Orientation

class OrientationViewFactoryTest {
    private val portrait = InflatedViewRegistry(emptyList())
    private val landscape = InflatedViewRegistry(emptyList())
    private val voice = InflatedViewRegistry(emptyList())

    @Test
    fun picksTheScreenOfEachOrientation() {
        val factory = object : OrientationViewFactory() {
            override fun createPortrait(a: Activity?): FenveliaView = portrait
            override fun createLandscape(a: Activity?): FenveliaView = landscape
            override fun createVoice(a: Activity?): FenveliaView = voice
        }
        assertSame(portrait, factory.create(Orientation.PORTRAIT, null))
        assertSame(landscape, factory.create(Orientation.LANDSCAPE, null))
        assertSame(voice, factory.create(Orientation.VOICE, null))
    }
}
