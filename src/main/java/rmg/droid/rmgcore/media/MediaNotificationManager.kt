/*
 * Keeps a media session and a foreground media notification in step with the player for a Service.
 * ensureMediaSession lazily builds the session, its notification channel and its callback.
 * refreshNotification rebuilds the notification and the session metadata from the
 * PlayerController's current track and cover. Session callbacks and setPlaybackStatus update the
 * stored status, which picks the play or pause button, then forward to the PlayerControls
 * callback. handleMediaAction turns incoming intents into transport-control calls that come back
 * through those same callbacks. Cover bitmaps are cached on the cover object and loaded
 * asynchronously, so one refresh can build the notification twice.
 */
package rmg.droid.rmgcore.media

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import images.ImageLoader
import app.player.PlayerController
import rmg.droid.montecarlo.R
import rmg.droid.rmgcore.app.CoreRMGApp
import session.SessionIds
import media.prefs.MediaPreferences

/**
 * playerControlsCallback receives each play, pause and stop that reaches the session callback,
 * after this class has updated its own notification state.
 */
class MediaNotificationManager(
    private val app: CoreRMGApp,
    private val service: Service,
    val playerControlsCallback: MediaPlayerService.PlayerControls
) {
    private val settings: MediaPreferences = app.settingsStore
    private val trackInfo: PlayerController = app.mediaRepository
    /**
     * Under PENDING, buildNotification attaches no play or pause intent, because actionIntent stays
     * null.
     */
    private var playbackStatus: PlaybackStatus = PlaybackStatus.PENDING

    /**
     * Null until ensureMediaSession runs setupMediaSession; refreshNotification calls it before
     * building, so the notification it posts has a session token.
     */
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Taken from the session's own controller, so play and pause issued by handleMediaAction
     * arrive at the session callback below; while null, handleMediaAction does nothing and returns
     * null.
     */
    private var transportControls: MediaControllerCompat.TransportControls? = null

    enum class PlaybackStatus { PLAYING, PAUSED, PENDING }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "Radio"
        /**
         * startForeground and cancelNotification use the same ID, so each rebuild replaces the
         * single notification.
         */
        private const val NOTIFICATION_ID_PLAYER = 264
        private const val REQUEST_CODE_ACTIVITY = 144

        // Commands passed to MediaPlayerService through its pending intents
        private const val NOTIF_CMD_PLAY = 1
        private const val NOTIF_CMD_PAUSE = 2
        private const val NOTIF_CMD_STOP = 3

        /**
         * Intent actions recognised by handleMediaAction; any other action is ignored.
         */
        private const val ACTION_PLAY = "ru.russianmediagroup.rusrad_ACTION_PLAY"
        private const val ACTION_PAUSE = "ru.russianmediagroup.rusrad_ACTION_PAUSE"
        private const val ACTION_TOGGLE = "ru.russianmediagroup.rusrad_ACTION_TOGGLE"
    }

    /**
     * Registers the channel only on API 26 and above, where channels exist; low importance and a
     * zero vibration pattern keep each re-post from sounding or vibrating.
     */
    private fun createNotificationChannel(context: Context?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val chan = NotificationChannel(NOTIFICATION_CHANNEL_ID, app.appTitle, NotificationManager.IMPORTANCE_LOW)
            chan.enableVibration(false)
            chan.vibrationPattern = longArrayOf(0)
            val manager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(chan)
        }
    }

    private fun setupMediaSession() {
        // mediaSession is assigned before the apply block, so the refreshNotification calls inside
        // it find a session and ensureMediaSession does not re-enter setupMediaSession.
        mediaSession = MediaSessionCompat(
            app.applicationContext,
            SessionIds.mediaSessionTag,
            ComponentName(
                app.applicationContext,
                MediaButtonReceiver::class.java
            ),
            PendingIntent.getActivity(app, REQUEST_CODE_ACTIVITY, Intent(app, app.activityClass), PendingIntent.FLAG_IMMUTABLE)
        )
        // The channel has to exist before setPlaybackStatus below posts the first notification on
        // it.
        createNotificationChannel(app)
        mediaSession?.apply {
            transportControls = controller.transportControls
            isActive = true
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            // Starts in PLAYING and posts the notification at once, so the service is in the
            // foreground as soon as the session exists.
            setPlaybackStatus(PlaybackStatus.PLAYING)
            refreshNotification()
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPause() {
                    super.onPause()
                    setPlaybackStatus(PlaybackStatus.PAUSED)
                    playerControlsCallback.onPause()
                }

                override fun onPlay() {
                    super.onPlay()
                    setPlaybackStatus(PlaybackStatus.PLAYING)
                    playerControlsCallback.onPlay()
                }

                // Stop removes the notification rather than rebuilding it with a new status.
                override fun onStop() {
                    super.onStop()
                    cancelNotification()
                    playerControlsCallback.onStop()
                }
            })
        }
    }

    /**
     * Using the command as the request code keeps the play, pause and stop PendingIntents
     * distinct; the action string comes from MediaPlayerService.actionForCommand.
     */
    private fun createServiceIntent(serviceCmd: Int): PendingIntent {
        return PendingIntent.getService(app, serviceCmd, Intent(app, MediaPlayerService::class.java).apply {
            action = MediaPlayerService.actionForCommand(serviceCmd)
        }, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) PendingIntent.FLAG_IMMUTABLE else 0)
    }

    /**
     * The button defaults to the pause icon with no intent, which is what PENDING shows; PLAYING
     * pairs the pause icon with the pause command and PAUSED pairs the play icon with the play
     * command. Icons from settings override the bundled drawables when set.
     */
    private fun buildNotification(artwork: Bitmap?) {
        var actionIntent: PendingIntent? = null
        var notificationAction = settings.iconPause ?: R.drawable.ic_notification_pause
        val stop = createServiceIntent(NOTIF_CMD_STOP)
        if (playbackStatus == PlaybackStatus.PLAYING) {
            notificationAction = settings.iconPause ?: R.drawable.ic_notification_pause
            actionIntent = createServiceIntent(NOTIF_CMD_PAUSE)
        } else if (playbackStatus == PlaybackStatus.PAUSED) {
            notificationAction = settings.iconPlay ?: R.drawable.ic_notification_play
            actionIntent = createServiceIntent(NOTIF_CMD_PLAY)
        }
        // Compact-view indexes 0 and 1 refer to the two addAction calls below, the play/pause
        // button and close, and both are added on every build.
        val notificationBuilder = NotificationCompat.Builder(app, NOTIFICATION_CHANNEL_ID)
            .setShowWhen(false)
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
            .setStyle(MediaStyle().setMediaSession(mediaSession?.sessionToken)
            .setShowCancelButton(true)
            .setShowActionsInCompactView(0, 1))
            .setLargeIcon(artwork)
            .setOngoing(true)
            .setSmallIcon(settings.iconNotification)
            .setContentText(trackInfo.artist)
            .setContentTitle(trackInfo.title)
            .setContentIntent(mediaSession?.controller?.sessionActivity)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(notificationAction, "pause", actionIntent)
            .addAction(settings.iconOff ?: R.drawable.ic_notification_close, "close", stop)
            .setContentIntent(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                PendingIntent.getActivity(app, REQUEST_CODE_ACTIVITY, Intent(app, app.activityClass), PendingIntent.FLAG_IMMUTABLE)
            else
                PendingIntent.getActivity(app, REQUEST_CODE_ACTIVITY, Intent(app, app.activityClass), PendingIntent.FLAG_UPDATE_CURRENT)
            )
        // Called on every rebuild; with the same ID it replaces the shown notification and keeps
        // the service in the foreground.
        service.startForeground(NOTIFICATION_ID_PLAYER, notificationBuilder.build())
    }

    /**
     * Each status change rebuilds the notification at once so its button matches the new status.
     */
    fun setPlaybackStatus(playbackStatus: PlaybackStatus) {
        this.playbackStatus = playbackStatus
        refreshNotification()
    }

    /**
     * Returns Unit when the intent has no action or an unknown one, and null when
     * transportControls is not set yet. TOGGLE reads the stored status: PLAYING pauses, while
     * PAUSED or PENDING plays.
     */
    fun handleMediaAction(playbackAction: Intent): Unit? {
        val action = playbackAction.action ?: return Unit
        return when (action) {
            ACTION_PLAY -> transportControls?.play()
            ACTION_PAUSE -> transportControls?.pause()
            ACTION_TOGGLE -> {
                if (playbackStatus == PlaybackStatus.PLAYING) {
                    transportControls?.pause()
                } else {
                    transportControls?.play()
                }
            }
            else -> Unit
        }
    }

    fun ensureMediaSession() {
        if (mediaSession == null) {
            setupMediaSession()
        }
    }

    /**
     * Cancels by ID and then leaves the foreground state; a later refreshNotification posts the
     * notification again.
     */
    fun cancelNotification() {
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID_PLAYER)
        service.stopForeground(true)
    }

    /**
     * Track number and track count are fixed at 1; title and artist come from the
     * PlayerController.
     */
    fun updateMetadata(artwork: Bitmap?) {
        val metaDataBuilder = MediaMetadataCompat.Builder()
        artwork?.let {
            metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, it)
        }
        try {
            mediaSession?.setMetadata(
                metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, trackInfo.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackInfo.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, trackInfo.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, app.getString(
                    R.string.media_subtitle))
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1)
                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1)
                .build()
            )
        } catch (e: OutOfMemoryError) {
            // On running out of memory, retries once without the artwork; the retry with null
            // artwork goes no further because artwork?.let skips it.
            artwork?.let { updateMetadata(null) }
        }
    }

    fun refreshNotification() {
        ensureMediaSession()
        val img = trackInfo.cover
        val bmp = img.cachedBmp
        // Posts immediately, with no large icon when nothing is cached, then posts again only if
        // the loader delivers a non-null bitmap.
        buildNotification(bmp)
        if (bmp == null) {
            ImageLoader.load(app, img.url, img.placeholder) {
                img.cachedBmp = it
                it?.let { buildNotification(it) }
            }
        }
        // Session artwork uses its own cache and placeholder, separate from the notification icon,
        // so the two loads run independently.
        val bmpCover: Bitmap? = img.cachedCover
        if (bmpCover != null) {
            updateMetadata(bmpCover)
        } else {
            ImageLoader.load(app, img.url, img.blockPlaceholder) { bitmap ->
                img.cachedCover = bitmap
                bitmap?.let { updateMetadata(it) }
            }
        }
    }
}
