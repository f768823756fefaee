package rmg.droid.rmgcore.entity

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import events.PlayerStateEvent
import java.io.IOException
import media.cover.CoversManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import playback.MediaContent

/**
 * A radio channel: its stream, its data stream (current song and history) and the current cover.
 */
class Channel(
    val label: String,
    val url: String,
    val dataUrl: String,
    val jingleLabel: String,
    val youListenLabel: String,
    val coverPlaceholder: Int,
    val blockPlaceholder: Int,
    private val coversManager: CoversManager,
    val isFavoriteAvailable: Boolean,
    val programId: String
) : MediaContent.MediaItem {

    companion object {
        /**
         * Shared by every channel, so all data stream requests use one client and its connection
         * pool.
         */
        private val http = OkHttpClient()
        private val gson = Gson()
        /**
         * OkHttp calls back on a background thread, so results are posted here and state and UI
         * events change on the main thread.
         */
        private val main = Handler(Looper.getMainLooper())
    }

    private var current: HistorySong? = null

    /** The songs before the current one, as the data stream last gave them. */
    var songsHistory: List<HistorySong>? = null
        private set

    var cover: Cover = Cover(coverPlaceholder, blockPlaceholder, null)
        private set

    val channelName: String get() = label

    override val streamUrl: String get() = url

    val defaultArtist: String get() = youListenLabel

    /** The data stream's current song, or the channel's own labels while it names none. */
    val track: Track
        get() = current?.let { Track(it.artist ?: "", it.song ?: "") } ?: Track(defaultArtist, jingleLabel, true)

    override val title: String get() = track.title

    override val artist: String get() = track.artist

    fun updateUI() {
        EventBus.getDefault().post(PlayerStateEvent())
    }

    /** The player service shows the current channel again when it receives it. */
    fun updateNotification() {
        EventBus.getDefault().post(this)
    }

    /** Reads the data stream (a [CurrentPlaying] in JSON), then looks up the current song's cover. */
    fun loadHistory() {
        // If the data URL doesn't parse, nothing is loaded and the previous song stays in place.
        val request = Request.Builder().url(HttpUrl.parse(dataUrl) ?: return).build()
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                // A failed HTTP status or a missing body gives null, which show() turns back into
                // the channel's default track.
                val playing = response.body()?.string()
                    ?.takeIf { response.isSuccessful }
                    ?.let { gson.fromJson(it, CurrentPlaying::class.java) }
                main.post { show(playing) }
            }
        })
    }

    private fun show(playing: CurrentPlaying?) {
        current = playing?.Current
        songsHistory = playing?.History
        updateUI()
        updateNotification()
        // Covers are looked up only for a named song. While the default track shows, the cover
        // already set stays.
        if (!track.isDefault) {
            coversManager.findCover(track) { coverUrl ->
                if (coverUrl != cover.url) {
                    // Only a different URL replaces the cover and notifies again. The same URL
                    // posts nothing.
                    cover = Cover(coverPlaceholder, blockPlaceholder, null, coverUrl)
                    updateUI()
                    updateNotification()
                }
            }
        }
    }
}
