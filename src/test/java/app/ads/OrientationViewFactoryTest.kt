/*
 * Checks that create sends each orientation to its own builder. Three distinct empty registries
 * serve as the returned screens, so assertSame can tell them apart. A null activity is enough, as
 * the overrides ignore it.
 */
package app.ads

import android.app.Activity
import org.junit.Assert.assertSame
import org.junit.Test
import ui.AdmanView
import ui.Orientation

class OrientationViewFactoryTest {
    private val portrait = InflatedViewRegistry(emptyList())
    private val landscape = InflatedViewRegistry(emptyList())
    private val voice = InflatedViewRegistry(emptyList())

    @Test
    fun picksTheScreenOfEachOrientation() {
        val factory = object : OrientationViewFactory() {
            override fun createPortrait(a: Activity?): AdmanView = portrait
            override fun createLandscape(a: Activity?): AdmanView = landscape
            override fun createVoice(a: Activity?): AdmanView = voice
        }
        assertSame(portrait, factory.create(Orientation.PORTRAIT, null))
        assertSame(landscape, factory.create(Orientation.LANDSCAPE, null))
        assertSame(voice, factory.create(Orientation.VOICE, null))
    }
}
