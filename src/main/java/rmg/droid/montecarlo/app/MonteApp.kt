/*
 * Application class that records itself in a companion field on creation, supplies a lazily built
 * ChannelStore and fixed MediaPreferences made of resource ids, and builds the channel list.
 * loadChannels turns channels from the network into Channel objects. It fills each missing field
 * from resource arrays, at the position where the channel's id appears among the slugs, then
 * passes the channels to initMediaRepository. isReady reports true only after that call returns.
 */
package rmg.droid.montecarlo.app

import media.cover.CoversManager
import media.prefs.MediaPreferences
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.network.entity.ApiChannel
import rmg.droid.montecarlo.ui.activity.MusicActivity
import rmg.droid.rmgcore.app.CoreRMGApp
import rmg.droid.rmgcore.entity.Channel
import rmg.droid.rmgcore.ui.custom.CornerStyle
import store.ChannelStore

class MonteApp : CoreRMGApp() {

    override fun onCreate() {
        super.onCreate()
        // inst is lateinit, so reading it through instance() before onCreate has run throws.
        inst = this
    }

    private var ready: Boolean = false

    override val activityClass = MusicActivity::class.java
    override val analyticsId = "UA-XXXXXXX-XX"

    companion object {
        lateinit var inst: MonteApp

        fun instance() = inst
    }

    /**
     * The ChannelStore is created on the first read of channelStore, not when the app object is
     * constructed.
     */
    private val component = lazy { ChannelStore(this, analyticsId) }

    override val channelStore: ChannelStore
        get() = component.value


    override val settingsStore: MediaPreferences = MediaPreferences(
            iconNotification = R.drawable.ic_crown,
            viewPagerMargin = R.dimen.view_pager_margin,
            viewPagerPageMargin = R.dimen.view_pager_page_margin,
            channelLabels = R.array.channel_labels,
            channelMediaStreams = R.array.channel_media_streams,
            channelDataStreams = R.array.channel_data_streams,
            channelJingleLabels = R.array.channel_jingle_labels,
            labelYouAreListen = R.string.label_you_are_listen,
            channelCoverPlaceholders = R.array.channel_cover_placeholders,
            channelBlockPlaceholders = R.array.channel_cover_blocks,
            channelGoNetwork = R.array.channel_go_network,
            channelProgramIds = R.array.empty_array,
            coverTransform = CornerStyle.circleWithoutBorder
    )

    override val appTitle: CharSequence
        get() = getString(R.string.app_title)

    fun loadChannels(apiChannels: List<ApiChannel>) {
        val coversManager = CoversManager(this)
        val channelSlugs = resources.getStringArray(R.array.channel_slugs)
        val labels = resources.getStringArray(settingsStore.channelLabels)
        val mediaStreams = resources.getStringArray(settingsStore.channelMediaStreams)
        val dataStreams = resources.getStringArray(settingsStore.channelDataStreams)
        val jingleLabels = resources.getStringArray(settingsStore.channelJingleLabels)
        // A resource id of 0 means there is no array, which gives an empty list and so an empty
        // fallback.
        val programIds = if (settingsStore.channelProgramIds == 0) arrayOf() else resources.getStringArray(settingsStore.channelProgramIds)
        val label = resources.getString(settingsStore.labelYouAreListen)
        val channelCoverPlaceholders = resources.obtainTypedArray(settingsStore.channelCoverPlaceholders)
        val channelCoverBlocks = resources.obtainTypedArray(settingsStore.channelBlockPlaceholders)
        val channelGoNetwork = resources.getIntArray(settingsStore.channelGoNetwork)
        val channels = apiChannels.map {
            // This is the index of the API id among the slugs. It is -1 when the id is null or
            // unknown, and then every field below uses its fixed fallback.
            val channelIndex = if (it.id == null) -1 else
                channelSlugs.indexOf(it.id)

            // API values win; otherwise the array entry at channelIndex is used, or else a
            // default. For example, a channel with a null name whose id is the third slug gets
            // labels[2]. A placeholder id of -1, which getResourceId returns for an empty entry,
            // falls back to bg_cover_placeholder. All channels share one CoversManager.
            Channel(
                    label = it.name ?: if (channelIndex >= 0 && channelIndex <= labels.lastIndex) labels[channelIndex] else "",
                    url = it.url ?: if (channelIndex >= 0 && channelIndex <= mediaStreams.lastIndex) mediaStreams[channelIndex] else "",
                    dataUrl = it.api_url ?: if (channelIndex >= 0 && channelIndex <= dataStreams.lastIndex) dataStreams[channelIndex] else "",
                    youListenLabel = label,
                    jingleLabel = if (channelIndex >= 0 && channelIndex <= jingleLabels.lastIndex) jingleLabels[channelIndex] else getString(R.string.app_name),
                    coverPlaceholder = (if (channelIndex >= 0 && channelIndex < channelCoverPlaceholders.length()) CoverPlaceholder(channelCoverPlaceholders, channelIndex) else null)?.invoke()
                            ?.takeIf { id -> id != -1 } ?: R.drawable.bg_cover_placeholder,
                    blockPlaceholder = (if (channelIndex >= 0 && channelIndex < channelCoverBlocks.length()) BlockPlaceholder(channelCoverBlocks, channelIndex) else null)?.invoke()
                            ?.takeIf { id -> id != -1 } ?: R.drawable.bg_cover_placeholder,
                    coversManager = coversManager,
                    isFavoriteAvailable = true,
                    programId = it.id ?: if (channelIndex >= 0 && channelIndex <= programIds.lastIndex) programIds[channelIndex] else ""
            )
        }
        // map is eager, so all placeholder reads have already happened by this point. Recycling
        // earlier would make those reads fail.
        channelCoverPlaceholders.recycle()
        channelCoverBlocks.recycle()

        super.initMediaRepository(coversManager, channels)

        // Set only after initMediaRepository returns; if that call throws, the app stays not
        // ready.
        ready = true
    }

    fun isReady(): Boolean = ready
}
