/*
 * Drives the app's media repository against a real MediaPlayerService under Robolectric, with two
 * shadows that fill in what Robolectric lacks. RoutedMediaSession keeps the session callback in a
 * companion field, and RoutedTransportControls forwards play and pause to that callback. setUp
 * registers every channel's stream as playable and makes binding return the real service's binder.
 * The tests then pass each intent the repository starts to onStartCommand and idle the main
 * looper, so that playback state and notifications are updated before the assertions run.
 */
package app.player

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Handler
import android.os.Looper
import app.prefs.savedChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import rmg.droid.rmgcore.app.CoreRMGApp
import rmg.droid.rmgcore.media.MediaPlayerService
import rmg.droid.rmgcore.media.MediaPlayerService.PlaybackState

/** The device's part that Robolectric lacks: a session's transport controls reach its callback. */
@Implements(MediaSession::class)
class RoutedMediaSession : ShadowMediaSession() {
    /**
     * Holds the last callback set by any session. Transport controls route their calls to it.
     */
    companion object { var callback: MediaSession.Callback? = null }

    /**
     * The handler is dropped, so play and pause call the callback directly on the calling thread.
     */
    @Implementation
    protected fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        RoutedMediaSession.callback = callback
    }
}

@Implements(MediaController.TransportControls::class)
class RoutedTransportControls {
    /**
     * If no session has set a callback, play and pause do nothing.
     */
    @Implementation protected fun play() = RoutedMediaSession.callback?.onPlay()
    @Implementation protected fun pause() = RoutedMediaSession.callback?.onPause()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoutedMediaSession::class, RoutedTransportControls::class])
class PlayerControllerTest {
    private val app = RuntimeEnvironment.getApplication() as CoreRMGApp
    /**
     * A getter, so mediaRepository is read from the app again on each access.
     */
    private val player get() = app.mediaRepository
    private lateinit var service: MediaPlayerService

    @Before
    fun setUp() {
        // The device's part: the streams can be played, and binding hands out the service.
        player.channels.forEach {
            // Registers each channel's stream URL with the shadow player as 1000 ms long, with no
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.streamUrl), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        // setupService creates the service and runs its onCreate.
        service = Robolectric.setupService(MediaPlayerService::class.java)
        // A bind to the service's component now receives the real service's binder, which lets
        // app.serviceBound become true.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MediaPlayerService::class.java), service.onBind(Intent()))
    }

    /**
     * Delivers the intent with flags 0 and start id 1. It then runs every queued main-looper task,
     * so posted playback and notification work has finished.
     */
    private fun deliver(intent: Intent) {
        service.onStartCommand(intent, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Robolectric lists a bound intent as started too: the last one is the newest.
    private fun deliverStarted() = deliver(generateSequence { shadowOf(app).nextStartedService }.last())

    @Test
    fun switchingSavesTheChannelAndPlaysItsStream() {
        // Switching must store channel 2 as the saved channel and start the service with that
        // channel's stream URL in the "media" extra.
        player.switchChannel(2)

        assertEquals(2, app.savedChannel)
        val intent = shadowOf(app).nextStartedService
        assertEquals(player.channels[2].streamUrl, intent.getStringExtra("media"))
        deliver(intent)
        assertEquals(PlaybackState.PLAYING, player.playbackState)
        assertTrue(app.serviceBound)
    }

    @Test
    fun togglingPausesAndResumes() {
        player.switchChannel(0)
        deliverStarted()

        // Each toggle starts a new intent, which has to be delivered before the state changes:
        // PLAYING, then PAUSED, then PLAYING.
        player.togglePlayback()
        deliverStarted()
        assertEquals(PlaybackState.PAUSED, player.playbackState)
        player.togglePlayback()
        deliverStarted()
        assertEquals(PlaybackState.PLAYING, player.playbackState)
    }

    @Test
    fun notificationShowsTheTrackAndItsActionsReachTheService() {
        player.switchChannel(1)
        deliverStarted()
        // Read again on every call, so the actions checked belong to the newest foreground
        // notification.
        fun notification() = shadowOf(service).lastForegroundNotification
        assertEquals(player.title, notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(player.artist, notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The PendingIntent's saved intent is what a tap on the action would send. Delivering it
        // straight to the service stands for that tap. Action 0 toggles pause and play.
        deliver(shadowOf(notification().actions[0].actionIntent).savedIntent)
        assertEquals(PlaybackState.PAUSED, player.playbackState)
        deliver(shadowOf(notification().actions[0].actionIntent).savedIntent)
        assertEquals(PlaybackState.PLAYING, player.playbackState)
        // Action 1 ends playback. The state becomes PAUSED, the service stops itself and it leaves
        // the foreground.
        deliver(shadowOf(notification().actions[1].actionIntent).savedIntent)
        assertEquals(PlaybackState.PAUSED, player.playbackState)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
