/*
 * Runs the Radio screen of MusicActivity end to end under Robolectric. One MockWebServer answers
 * the now-playing feeds, the slider and news API and the ad server, and it is also set as the JVM
 * HTTP proxy. Playback is simulated by registering each channel's stream URL with
 * ShadowMediaPlayer and by binding real MediaPlayerService and AdmanPlayerService instances in
 * open(). Started-service intents are not delivered on their own, so play() forwards each one to
 * the media service, records its action and idles the main looper until a condition holds. Tests
 * change current or vast before open() to shape the server's answers.
 */
package radio

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.player.RoutedMediaSession
import app.player.RoutedTransportControls
import app.prefs.isLiked
import app.prefs.savedChannel
import app.prefs.setLiked
import app.prefs.setSavedChannel
import app.ui.program.ProgramFragment
import library.DetailFragment
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.app.MonteApp
import rmg.droid.montecarlo.network.entity.ApiChannel
import rmg.droid.montecarlo.network.entity.ItemSlider
import rmg.droid.montecarlo.service.AdmanPlayerService
import rmg.droid.montecarlo.ui.activity.MusicActivity
import rmg.droid.rmgcore.entity.Track
import rmg.droid.rmgcore.media.MediaPlayerService
import rmg.droid.rmgcore.media.MediaPlayerService.PlaybackState
import rmg.droid.rmgcore.ui.custom.pager.EnchantedViewPager
import java.time.Duration

/** The Radio screen in MusicActivity, with the API, data streams and ad server on a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoutedMediaSession::class, RoutedTransportControls::class])
class RadioFragmentTest {
    private val app = RuntimeEnvironment.getApplication() as MonteApp
    private val server = MockWebServer()
    /**
     * Every request path. Guarded by its own monitor, because the dispatcher writes from server
     * threads while the test reads.
     */
    private val paths = mutableListOf<String>()
    /**
     * JSON for the now-playing entry. A test sets it to the text null so the feed has no current
     * song.
     */
    private var current = """{"song":"Low Tide","artist":"North Pier"}"""
    /**
     * The body served for /vast. It stays empty unless a test sets an ad.
     */
    private var vast = ""
    private lateinit var media: MediaPlayerService
    private lateinit var ads: AdmanPlayerService
    /**
     * Each forwarded media-service action, keeping the text after its first underscore, or null
     * when the intent has no action.
     */
    private val actions = mutableListOf<String?>()
    private lateinit var activity: MusicActivity
    private lateinit var fragment: RadioFragment
    /**
     * Read on every access, so it always reflects the repository the app holds at that moment.
     */
    private val player get() = app.mediaRepository

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!.also { synchronized(paths) { paths += it } }
                val page = request.requestUrl?.queryParameter("page")
                // Answers by path prefix. Anything else gets an empty page that also carries an
                // empty results array.
                return MockResponse().setBody(when {
                    path.startsWith("/playing") -> """{"Current":$current,"History":[{"startTime":"2024-05-01 11:57:00",
                        "song":"Paper Boats","artist":"Mira Vale"},{"song":"Blue Hour","artist":"Oskar Lund"}]}"""
                    // Two items per page and two pages, with the page number echoed into the ids,
                    // so page 1 yields n1 and p1.
                    path.startsWith("/api/slider") -> """{"page":$page,"pages":2,"per_page":2,"total":4,"items":[
                        {"mob_pic_path":"/s.png","instance_type":"news","instance_id":"n$page"},
                        {"mob_pic_path":"/s.png","instance_type":"show","instance_id":"p$page"}]}"""
                    path.startsWith("/api/news/") -> """{"id":"n1","name":"News","body":"B","publicated_at":"2024-05-01 07:00:00","strip_body":"","picture_path":"","rss_picture_path":""}"""
                    path.startsWith("/vast") -> vast
                    else -> """{"page":1,"pages":1,"per_page":1,"total":0,"items":[],"results":[]}"""
                })
            }
        }
        server.start()
        // All four properties are set before any service or activity is created in open().
        System.setProperty("api.url", server.url("/api/").toString())
        System.setProperty("adman.server", server.url("/vast").toString())
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", server.port.toString())
        // Channel 1 is saved first, so the pager is expected to open on the second of the three
        // channels.
        app.setSavedChannel(1)
        app.loadChannels(listOf("main", "jazz", "dance").map {
            // Registers each stream URL with a 1000 ms duration and no preparation delay, so the
            // shadow player can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/$it"), ShadowMediaPlayer.MediaInfo(1000, 0))
            // Each channel's label is its slug in upper case, and its data URL is /playing/<slug>
            // on this server.
            ApiChannel(it, it.uppercase(), "http://127.0.0.1/$it", server.url("/playing/$it").toString(), 1)
        })
    }

    /** Opens the screen; the device's part is the binding of both services. */
    private fun open() {
        media = Robolectric.setupService(MediaPlayerService::class.java)
        // Registers the service's binder, so the activity's bindService for this component
        // connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaPlayerService::class.java), media.onBind(Intent()))
        ads = Robolectric.setupService(AdmanPlayerService::class.java)
        // The ad service is matched by its intent, not only by its component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, AdmanPlayerService::class.java),
            ComponentName(app, AdmanPlayerService::class.java), ads.onBind(Intent()))
        activity = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as RadioFragment
        // Re-selects the current index, then play() hands the resulting intents to the media
        // service so the station starts.
        player.switchChannel(player.channelIndex)
        play()
    }

    @After
    fun tearDown() {
        System.clearProperty("api.url")
        System.clearProperty("adman.server")
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.shutdown()
    }

    /** Hands the player's started intents to the media service, then idles (bounded) until [done]. */
    private fun play(done: () -> Boolean = { true }) {
        // A 10 s budget in nanoseconds. The loop body always runs at least once, so play() with no
        // condition still forwards pending intents and idles for 200 ms.
        val end = System.nanoTime() + 10_000_000_000L
        do {
            assertTrue("timed out", System.nanoTime() < end)
            Thread.sleep(10)
            // Drains every queued started-service intent in start order and keeps only those
            // addressed to the media service.
            generateSequence { shadowOf(app).nextStartedService }
                .filter { it.component?.className == MediaPlayerService::class.java.name }
                .forEach { actions += it.action?.substringAfter('_'); media.onStartCommand(it, 0, 1) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        } while (!done())
    }

    private fun <T : View> v(id: Int): T = fragment.requireView().requireViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    /**
     * The resource id the drawable was created from, so icons are compared by their R.drawable id.
     */
    private fun image(id: Int) = shadowOf(v<ImageView>(id).drawable).createdFromResId

    @Test
    fun listenPicksTheStationAndTogglesPlayback() {
        open()
        val pager = v<EnchantedViewPager>(R.id.pagerStations)
        // Three channels, opened on the saved index 1 with its upper-cased label.
        assertEquals(3, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        assertEquals("JAZZ", pager.adapter!!.getPageTitle(1))

        // Setting the page stands in for a swipe. The saved channel is updated at once, before any
        // intent is forwarded.
        pager.currentItem = 2
        assertEquals(2, app.savedChannel)
        // Waits until the new station plays and the now-playing title has arrived.
        play { player.playbackState == PlaybackState.PLAYING && text(R.id.tvTitle) == "Low Tide" }
        assertEquals("http://127.0.0.1/dance", player.currentChannel.streamUrl)
        assertEquals(R.drawable.ic_pause_ui, image(R.id.btnPlayStop))

        v<View>(R.id.btnPlayStop).performClick()
        // The same button pauses. The title then shows the paused label and the subtitle shows the
        // channel's default artist.
        play { player.playbackState == PlaybackState.PAUSED }
        assertEquals(app.getString(R.string.label_paused), text(R.id.tvTitle))
        assertEquals(player.currentChannel.defaultArtist, text(R.id.tvSubtitle))
        assertEquals(R.drawable.ic_play_ui, image(R.id.btnPlayStop))
        // the ad service's pause request leaves a paused station paused
        fragment.onPauseRequested()
        // Idles once so any intents from the pause request are handled before the state is
        // checked.
        play()
        assertEquals(PlaybackState.PAUSED, player.playbackState)
        // Sets ERROR on the repository directly, so only the screen's reaction to that state is
        // tested.
        player.playbackState = PlaybackState.ERROR
        play()
        assertEquals(app.getString(R.string.label_error_loading), text(R.id.tvTitle))
    }

    @Test
    fun nowPlayingAndHistoryModeListTheChannelsSongs() {
        open()
        play { text(R.id.tvTitle) == "Low Tide" }
        assertEquals("North Pier", text(R.id.tvSubtitle))
        val history = v<RecyclerView>(R.id.historyList)
        // The history feed has two songs, and the adapter already holds them before history mode
        // is shown.
        assertEquals(2, history.adapter!!.itemCount)

        v<View>(R.id.btnHistoryToggle).performClick()
        play()
        // In history mode the play button is removed from layout (GONE), while the slider only
        // becomes INVISIBLE.
        assertEquals(View.VISIBLE, history.visibility)
        assertEquals(View.GONE, v<View>(R.id.btnPlayStop).visibility)
        assertEquals(View.INVISIBLE, v<View>(R.id.sliderList).visibility)
        val row = history.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Paper Boats", row.requireViewById<TextView>(R.id.lHistorySongTitle).text.toString())

        // the toolbar's collapse button is the way back
        activity.requireViewById<View>(R.id.ivCollapse).performClick()
        play()
        // Collapsing restores all three views to their normal visibility.
        assertEquals(View.GONE, history.visibility)
        assertEquals(View.VISIBLE, v<View>(R.id.btnPlayStop).visibility)
        assertEquals(View.VISIBLE, v<View>(R.id.sliderList).visibility)
    }

    @Test
    fun likeStoresAndClearsTheTrackWithItsFlip() {
        open()
        play { text(R.id.tvTitle) == "Low Tide" }
        val track = Track("North Pier", "Low Tide")
        // Each tap flips the liked state of the current track, and the heart icon follows it.
        v<View>(R.id.btnLike).performClick()
        play()
        assertTrue(app.isLiked(track))
        assertEquals(R.drawable.ic_heart_selected, image(R.id.btnLike))
        v<View>(R.id.btnLike).performClick()
        play()
        assertFalse(app.isLiked(track))
        assertEquals(R.drawable.ic_heart, image(R.id.btnLike))
    }

    @Test
    fun defaultTrackIsNeverLikedAndCantBeLiked() {
        // The text null makes Current a JSON null, so the channel keeps its default track.
        current = "null"
        // The default track is liked in advance, to check that a stored like still doesn't show on
        // it.
        app.setLiked(player.channels[1].track)
        open()
        // Waits for playback and at least one now-playing request. The following play() lets that
        // answer reach the screen.
        play { player.playbackState == PlaybackState.PLAYING && synchronized(paths) { paths.any { it.startsWith("/playing") } } }
        play()
        assertTrue(player.currentChannel.track.isDefault)
        assertFalse(v<View>(R.id.btnLike).isSelected)

        v<View>(R.id.btnLike).performClick()
        // Tapping like on the default track shows the error toast and leaves the button
        // unselected.
        assertEquals(app.getString(R.string.error_cannot_like), ShadowToast.getTextOfLatestToast())
        assertFalse(v<View>(R.id.btnLike).isSelected)
    }

    @Test
    fun sliderPagesInFromTheApi() {
        open()
        val slider = v<RecyclerView>(R.id.sliderList)
        // The first page gives two items. Scrolling to position 1 loads page 2, for four items.
        // Scrolling to position 3 requests nothing more because pages is 2, so only pages 1 and 2
        // are ever requested.
        play { slider.adapter!!.itemCount == 2 }
        slider.scrollToPosition(1)
        play { slider.adapter!!.itemCount == 4 }
        slider.scrollToPosition(3)
        play()
        assertEquals(listOf("1", "2"), synchronized(paths) { paths.filter { it.startsWith("/api/slider") }.map { it.substringAfter("page=") } })
    }

    @Test
    fun sliderTapOpensByType() {
        open()
        // The fragment on top is the last one the manager holds.
        fun top() = activity.supportFragmentManager.fragments.last()
        play { v<RecyclerView>(R.id.sliderList).findViewHolderForAdapterPosition(0) != null }
        // The first slider item is of type news, so tapping it opens the detail screen.
        v<RecyclerView>(R.id.sliderList).findViewHolderForAdapterPosition(0)!!.itemView.requireViewById<View>(R.id.sliderImage).performClick()
        play { top() is DetailFragment }

        // A show item opens the program screen with its instance id as the uid argument.
        fragment.onSliderClick(ItemSlider("/s.png", "show", "p3"))
        play()
        assertTrue(top() is ProgramFragment)
        assertEquals("p3", top().arguments!!.getString("uid"))

        shadowOf(activity).clearNextStartedActivities()
        // An external link starts an ACTION_VIEW activity for the id as a URL. An index item
        // starts nothing.
        fragment.onSliderClick(ItemSlider("/s.png", "external_link", "https://example.org/x"))
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/x", link.action to link.dataString)
        fragment.onSliderClick(ItemSlider("/s.png", "index", ""))
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // a news answer that comes after the screen has gone opens nothing
        fragment.onSliderClick(ItemSlider("/s.png", "news", "n1"))
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        // /api/news/ has been requested once so far, for the first tap. Waiting for a second
        // request shows the late answer has arrived, and the top must still be the program screen.
        play { synchronized(paths) { paths.count { it.startsWith("/api/news/") } == 2 } }
        play()
        assertTrue(top() is ProgramFragment)
    }

    @Test
    fun searchShowsTheBarWhoseButtonsShare() {
        open()
        play { text(R.id.tvTitle) == "Low Tide" }
        v<View>(R.id.btnSearch).performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.searchBar).visibility)
        assertEquals(View.VISIBLE, v<View>(R.id.btnHistoryNext).visibility)
        // With the bar open, the search button shows a close icon.
        assertEquals(R.drawable.ic_close, image(R.id.btnSearch))

        v<View>(R.id.btnHistoryPlay).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the share intent in EXTRA_INTENT. Its text is the artist and title
        // joined by " - ".
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "North Pier - Low Tide", share.action to share.getStringExtra(Intent.EXTRA_TEXT))

        v<View>(R.id.searchField).performClick()
        // Tapping the field hides the bar again, and the button switches to the send icon.
        assertEquals(View.INVISIBLE, v<View>(R.id.searchBar).visibility)
        assertEquals(R.drawable.ic_send, image(R.id.btnSearch))
    }

    @Test
    fun stationChangeGoesThroughTheVoiceAdAndBack() {
        // An ad whose audio is served from this server, so the ad player can become ready.
        vast = """<VAST version="3.0"><Ad id="1"><InLine><Creatives><Creative><Linear><MediaFiles>
            <MediaFile type="audio/mpeg">${server.url("/ad.mp3")}</MediaFile></MediaFiles></Linear></Creative>
            </Creatives></InLine></Ad></VAST>"""
        open()
        // Clears the recorded actions once the ad is ready and the station plays, so only the
        // switch sequence is counted.
        play { ads.getAdman()!!.isReady() && player.playbackState == PlaybackState.PLAYING }
        actions.clear()

        // the station switches, the ad pauses it while it plays, and the station is selected again after
        v<EnchantedViewPager>(R.id.pagerStations).currentItem = 0
        // (Robolectric lists each bind of the player service as a start too)
        val steps = { actions.filterIndexed { i, a -> i == 0 || a != actions[i - 1] } }
        // Runs of repeated actions are collapsed first, so SWITCH, SWITCH, TOGGLE, SWITCH counts
        // as the three steps SWITCH, TOGGLE, SWITCH.
        play { steps().size == 3 && player.playbackState == PlaybackState.PLAYING }
        assertEquals(listOf("ACTION_SWITCH", "ACTION_TOGGLE", "ACTION_SWITCH"), steps())
        assertEquals(PlaybackState.PLAYING, player.playbackState)
        // Index 0 is the main channel, whose stream ends in /main.
        assertEquals("http://127.0.0.1/main", player.currentChannel.streamUrl)

        // the screen's binding of the ad service ends with it
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        // Removing the fragment is expected to record at least one unbound service connection.
        assertTrue(shadowOf(app).unboundServiceConnections.isNotEmpty())
    }
}
