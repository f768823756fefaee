/*
 * Runs as a started or bound service that owns at most one MediaPlayer at a time. Start commands
 * switch the stream, set the volume or stop, and any other action goes to
 * MediaNotificationManager, which calls back through the PlayerControls object. Playback state
 * lives in the app's mediaRepository: LOADING when play begins, PLAYING once prepared, PAUSED on
 * pause or stop, ERROR on failure. While started, the service listens on EventBus for Channel
 * posts to refresh the notification.
 */
package rmg.droid.rmgcore.media

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import rmg.droid.rmgcore.app.CoreRMGApp
import rmg.droid.rmgcore.entity.Channel

/**
 * Plays the current channel's stream with the platform MediaPlayer, reports the state to the
 * application's PlayerController and keeps the media notification.
 */
class MediaPlayerService : Service() {

    enum class PlaybackState { PLAYING, PAUSED, LOADING, ERROR }

    interface PlayerControls {
        fun onPlay()
        fun onPause()
        fun onStop()
    }

    inner class LocalBinder : Binder() {
        val service: MediaPlayerService get() = this@MediaPlayerService
    }

    companion object {
        private const val ACTION_SWITCH = "ru.russianmediagroup.rusrad_ACTION_SWITCH"
        private const val ACTION_VOLUME = "ru.russianmediagroup.rusrad_ACTION_VOLUME"
        private const val ACTION_PLAY = "ru.russianmediagroup.rusrad_ACTION_PLAY"
        private const val ACTION_PAUSE = "ru.russianmediagroup.rusrad_ACTION_PAUSE"
        private const val ACTION_STOP = "ru.russianmediagroup.rusrad_ACTION_STOP"

        /** The action of the notification's commands: 1 play, 2 pause, 3 stop. */
        fun actionForCommand(cmd: Int): String = when (cmd) {
            // Any number other than 1 or 2, such as 3 or 0, maps to the stop action.
            1 -> ACTION_PLAY
            2 -> ACTION_PAUSE
            else -> ACTION_STOP
        }
    }

    private val binder = LocalBinder()
    private val app: CoreRMGApp get() = application as CoreRMGApp
    /**
     * This is null whenever no stream is loaded.
     */
    private var player: MediaPlayer? = null
    private lateinit var notificationManager: MediaNotificationManager

    private val controls = object : PlayerControls {
        override fun onPlay() {
            val current = player
            // A player is resumed only when the state is PAUSED and a player still exists. In any
            // other case, such as no player, ERROR or LOADING, the current channel's stream is
            // prepared anew.
            if (current != null && app.mediaRepository.playbackState == PlaybackState.PAUSED) {
                current.start()
                app.mediaRepository.playbackState = PlaybackState.PLAYING
            } else {
                play(app.mediaRepository.currentChannel.streamUrl)
            }
        }

        override fun onPause() {
            // A player that is still preparing can't pause: it is dropped and prepared again on play.
            if (app.mediaRepository.isPlaying) player?.pause() else releasePlayer()
            app.mediaRepository.playbackState = PlaybackState.PAUSED
        }

        override fun onStop() {
            stopPlayback()
        }
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = MediaNotificationManager(app, this, controls)
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must post its notification at once.
        notificationManager.ensureMediaSession()
        // onStartCommand runs on every start, and EventBus throws when the same subscriber
        // registers twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        when (intent?.action) {
            ACTION_SWITCH -> play(intent.getStringExtra("media"))
            // The extra runs from 0 to 100 and is scaled for both channels, so 50 becomes 0.5. A
            // missing extra means full volume, and nothing changes when no player exists.
            ACTION_VOLUME -> intent.getIntExtra("key_volume", 100).let { player?.setVolume(it / 100f, it / 100f) }
            ACTION_STOP -> stopPlayback()
            // A restart without an intent only ensures the session and registration above.
            null -> Unit
            else -> notificationManager.handleMediaAction(intent)
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    /** The current channel's song or cover changed: the notification and session show it. */
    @Subscribe
    fun onChannelUpdated(channel: Channel) {
        // Channel posts for any other Channel object are ignored.
        if (channel == app.mediaRepository.currentChannel) notificationManager.refreshNotification()
    }

    private fun play(url: String?) {
        // Releasing first keeps at most one MediaPlayer alive across channel switches.
        releasePlayer()
        app.mediaRepository.playbackState = PlaybackState.LOADING
        // The repository holds volume as 0 to 100, so 80 becomes 0.8.
        val volume = app.mediaRepository.volume / 100f
        player = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            setVolume(volume, volume)
            // Playback starts only after the asynchronous prepare finishes, so the state stays
            // LOADING until then.
            setOnPreparedListener {
                it.start()
                app.mediaRepository.playbackState = PlaybackState.PLAYING
                notificationManager.setPlaybackStatus(MediaNotificationManager.PlaybackStatus.PLAYING)
            }
            // Returning true marks the error as handled, so MediaPlayer does not also report
            // completion.
            setOnErrorListener { _, _, _ ->
                onError()
                true
            }
        }
        // setDataSource or prepareAsync can throw immediately, for example on a null URL. That
        // path ends in the same onError as errors reported later.
        try {
            player?.setDataSource(url)
            player?.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            onError()
        }
    }

    private fun onError() {
        releasePlayer()
        app.mediaRepository.playbackState = PlaybackState.ERROR
        notificationManager.setPlaybackStatus(MediaNotificationManager.PlaybackStatus.PAUSED)
    }

    /**
     * Setting the field to null after release is what lets onPlay and onPause tell that no player
     * exists.
     */
    private fun releasePlayer() {
        player?.release()
        player = null
    }

    /** Stops the stream, removes the notification and stops the service. */
    fun stopPlayback() {
        releasePlayer()
        // This undoes the registration made in onStartCommand, and the next start registers again.
        EventBus.getDefault().unregister(this)
        app.mediaRepository.playbackState = PlaybackState.PAUSED
        // Paused before the notification goes, so that a later toggle starts playback.
        notificationManager.setPlaybackStatus(MediaNotificationManager.PlaybackStatus.PAUSED)
        notificationManager.cancelNotification()
        // Once no client is bound, the service is destroyed, and onDestroy releases and
        // unregisters again.
        stopSelf()
    }

    override fun onDestroy() {
        releasePlayer()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
