/*
 * Keeps the player's selected channel, playback state and volume, and drives the media service
 * through intents. The companion builds the channel list from parallel resource arrays, and the
 * current channel starts at the saved index. switchChannel is the only path that changes the
 * channel: it saves the index, refreshes the channel's UI, notification and history, then starts
 * and binds the service. Volume changes are saved and sent to the service, and playback-state
 * changes post an event. togglePlayback does a full channel start when the app reports that no
 * service is bound.
 */
package app.player

import android.content.Context
import android.content.Intent
import android.os.Build
import app.prefs.savedChannel
import app.prefs.savedVolume
import app.prefs.setSavedChannel
import app.prefs.setSavedVolume
import events.PlayerStateEvent
import kotlin.math.min
import media.cover.CoversManager
import org.greenrobot.eventbus.EventBus
import playback.MediaContent.MediaItem
import rmg.droid.rmgcore.app.CoreRMGApp
import rmg.droid.rmgcore.entity.Channel
import rmg.droid.rmgcore.entity.Cover
import rmg.droid.rmgcore.media.MediaPlayerService
import rmg.droid.rmgcore.media.MediaPlayerService.PlaybackState

/**
 * Holds the player state (channel, playback state, volume) and the
 * media-service interactions. By default the channel list is built by [Factory].
 */
class PlayerController(
    private val app: CoreRMGApp,
    private val coversManager: CoversManager = CoversManager(app),
    val channels: List<Channel> = Factory.createChannels(app, coversManager),
) {

    companion object Factory {
        fun createChannels(app: CoreRMGApp, coversManager: CoversManager): List<Channel> {
            val settings = app.settingsStore

            val channelNames = app.resources.getStringArray(settings.channelLabels)
            val streams = app.resources.getStringArray(settings.channelMediaStreams)
            val dataStreams = app.resources.getStringArray(settings.channelDataStreams)
            val jingles = app.resources.getStringArray(settings.channelJingleLabels)
            val programIds = app.resources.getStringArray(settings.channelProgramIds)
            val description = app.resources.getString(settings.labelYouAreListen)
            val covers =
                app.resources.obtainTypedArray(settings.channelCoverPlaceholders)
            val blocks = app.resources.obtainTypedArray(settings.channelBlockPlaceholders)
            val goes = app.resources.getIntArray(settings.channelGoNetwork)

            // Builds one channel per label, reading the same index from each parallel array;
            // program IDs may be fewer, so with 3 labels and 2 IDs the third channel gets "". A
            // missing cover or block resource yields -1, and a go-network value of 1 means true.
            return (0 until channelNames.size).map { i ->
                Channel(
                    channelNames[i], streams[i], dataStreams[i], jingles[i],
                    description,
                    covers.getResourceId(i, -1), blocks.getResourceId(i, -1),
                    coversManager, goes[i] == 1, if (i <= programIds.lastIndex) programIds[i] else ""
                )
            }.also {
                // map runs eagerly, so every resource ID is read before the typed arrays are
                // recycled.
                covers.recycle()
                blocks.recycle()
            }
        }
    }

    /** Currently selected channel; starts at the saved index, clamped to the last channel. */
    var currentChannel: Channel =
        channels[min(app.savedChannel, channels.size - 1)]
        /**
         * Only switchChannel changes the channel from outside.
         */
        private set

    /** Current playback state; every change posts a [PlayerStateEvent]. */
    var playbackState: PlaybackState = PlaybackState.LOADING
        set(value) {
            field = value
            // The event carries no data, so listeners read the new state from this controller.
            EventBus.getDefault().post(PlayerStateEvent())
        }

    /** Current volume; every change is saved and sent to the media service. */
    var volume: Int = app.savedVolume
        set(value) {
            field = value
            // The value is saved before the service intent goes out, so the next launch restores
            // it even if the service is not running.
            app.setSavedVolume(field)

            val serviceIntent = Intent(app, MediaPlayerService::class.java)
            serviceIntent.action = "ru.russianmediagroup.rusrad_ACTION_VOLUME"
            serviceIntent.putExtra("key_volume", field)
            app.startService(serviceIntent)
        }

    val title: String get() = currentChannel.title

    val artist: String get() = currentChannel.artist

    val cover: Cover get() = currentChannel.cover

    val coverTimestamp: Long get() = coversManager.getTimestamp()

    val isPlaying: Boolean get() = playbackState == PlaybackState.PLAYING

    /**
     * Finds the index with an equals-based search of the list.
     */
    val channelIndex: Int get() = channels.indexOf(currentChannel)

    /**
     * The channel itself serves as the media item.
     */
    val currentItem: MediaItem get() = currentChannel

    /** Switches to the current channel again, which (re)starts the media service. */
    fun playCurrentChannel() {
        // Repeats the whole switch for the same index, which restarts the stream and refreshes the
        // UI.
        switchChannel(channelIndex)
    }

    fun switchChannel(position: Int) {
        // Saved first so the next controller starts on this channel.
        app.setSavedChannel(position)
        currentChannel = channels[position]
        currentChannel.updateUI()
        currentChannel.updateNotification()
        currentChannel.loadHistory()

        val serviceIntent = Intent(app, MediaPlayerService::class.java)
        serviceIntent.action = "ru.russianmediagroup.rusrad_ACTION_SWITCH"
        serviceIntent.putExtra("media", currentChannel.streamUrl)

        // Android O and later limit background service starts, so the foreground start is used
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.startForegroundService(serviceIntent)
        } else {
            app.startService(serviceIntent)
        }

        // BIND_AUTO_CREATE creates the service if the start has not done so yet.
        app.bindService(
            serviceIntent, app.serviceConnection,
            Context.BIND_IMPORTANT or Context.BIND_AUTO_CREATE
        )
    }

    fun disconnect() {
        app.stopPlayer()
    }

    fun togglePlayback() {
        // With no bound service, a toggle cannot reach a player, so the current channel is started
        // and bound instead.
        if (!app.serviceBound) {
            playCurrentChannel()
        } else {
            val serviceIntent = Intent(app, MediaPlayerService::class.java)
            serviceIntent.flags = Context.BIND_IMPORTANT or Context.BIND_AUTO_CREATE
            serviceIntent.action = "ru.russianmediagroup.rusrad_ACTION_TOGGLE"
            app.startService(serviceIntent)
        }
    }
}
