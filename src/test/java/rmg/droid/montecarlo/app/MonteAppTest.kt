/*
 * Checks how MonteApp merges channels from the API with its own resource entries keyed by slug.
 * Fields the API gives take precedence, a known slug fills the missing label and data URL, and a
 * channel with no slug gets empty strings and the app name as its track title. Loading channels is
 * expected to make the app ready.
 */
package rmg.droid.montecarlo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rmg.droid.montecarlo.network.entity.ApiChannel

@RunWith(RobolectricTestRunner::class)
class MonteAppTest {

    @Test
    fun apiChannelsWinAndTheSlugsResourceEntriesFillTheGaps() {
        val app = RuntimeEnvironment.getApplication() as MonteApp
        app.loadChannels(listOf(
            ApiChannel("jazz", null, "http://127.0.0.1/stream/j", null, 1),
            ApiChannel(null, "Other", null, null, 2)))

        assertTrue(MonteApp.instance().isReady())
        // The first two channels, in the order they were passed in.
        val (jazz, other) = app.mediaRepository.channels
        assertEquals(listOf("Jazz", "http://127.0.0.1/stream/j", "http://127.0.0.1:8077/api/channels/jazz/playing", "jazz"),
            listOf(jazz.label, jazz.url, jazz.dataUrl, jazz.programId))
        // The default track title comes from the slug's resource entry.
        assertEquals("Jazz channel", jazz.track.title)
        assertEquals(listOf("Other", "", "", ""), listOf(other.label, other.url, other.dataUrl, other.programId))
        assertEquals(app.getString(rmg.droid.montecarlo.R.string.app_name), other.track.title)
    }
}
