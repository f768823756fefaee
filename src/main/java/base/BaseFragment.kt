package base

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import app.image.CircleCropTransformation
import app.image.RoundedCornersTransformation
import app.player.PlayerController
import app.prefs.clearLiked
import app.prefs.setLiked
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import events.PlayerStateEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rmg.droid.montecarlo.R
import rmg.droid.rmgcore.app.CoreRMGApp
import rmg.droid.rmgcore.entity.Channel
import rmg.droid.rmgcore.entity.Cover
import rmg.droid.rmgcore.ui.custom.CornerStyle

/**
 * Base of the player screen: the station pager's adapter, the channel presenter and the player.
 * It follows [PlayerStateEvent] and leaves the drawing to the screen.
 */
abstract class BaseFragment : Fragment() {

    /** The layout of one station page in the pager; its image is `ivCover`. */
    abstract val layoutId: Int

    /**
     * The timeline is off unless a screen overrides this.
     */
    open val isTimelineEnabled: Boolean get() = false

    /**
     * A getter, so each access reads the app's media repository again.
     */
    val player: PlayerController get() = CoreRMGApp.inst.mediaRepository

    val stationsAdapter = StationsAdapter()

    val channelPresenter = ChannelPresenter()

    /** The like state that the like button last showed; [ChannelPresenter.onLikeChanged] stores it. */
    private var liked = false

    abstract fun showChannel(channel: Channel)

    abstract fun onPositionChanged(position: Int)

    abstract fun updatePlayButtons()

    abstract fun onTimeProgress(progress: Int, timeProgress: String)

    abstract fun onMessage(message: String?)

    /** The voice-ad service's log lines ([rmg.droid.montecarlo.service.AdmanPlayerService.PlaybackCallback]). */
    fun onLog(message: String) = onMessage(message)

    /** A default track (the channel's own label) and a channel without favourites can't be liked. */
    fun isLikeDisabled(): Boolean =
        player.currentChannel.track.isDefault || !player.currentChannel.isFavoriteAvailable

    fun setLikedState(liked: Boolean) {
        this.liked = liked
    }

    fun togglePlayback() = player.togglePlayback()

    fun selectStation(position: Int) = onPositionChanged(position)

    override fun onStart() {
        super.onStart()
        // Events arrive only while the fragment is started. updatePlayButtons catches up on any
        // change missed while it was stopped.
        EventBus.getDefault().register(this)
        updatePlayButtons()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Delivered on the main thread, so updatePlayButtons can touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPlayerStateEvent(event: PlayerStateEvent) {
        updatePlayButtons()
    }

    inner class ChannelPresenter {

        /** Loads the named channel's data stream; its answer comes back as a [PlayerStateEvent]. */
        fun onChannelSelected(channelName: String) {
            // Takes the first channel with that name; with no match nothing is loaded and no event
            // follows.
            player.channels.firstOrNull { it.channelName == channelName }?.loadHistory()
        }

        /** Stores or clears the like of the channel's current track, as the like button shows it. */
        fun onLikeChanged(channel: Channel) {
            // Once the fragment is detached, the like is neither stored nor cleared.
            val context = context ?: return
            if (liked) context.setLiked(channel.track) else context.clearLiked(channel.track)
        }
    }

    /** One page per channel, inflated from [layoutId] and tagged for the pager's scale effect. */
    inner class StationsAdapter : PagerAdapter() {

        /**
         * Read live from the player; PagerAdapter expects notifyDataSetChanged after the channel
         * list changes.
         */
        override fun getCount(): Int = player.channels.size

        override fun getPageTitle(position: Int): CharSequence = player.channels[position].channelName

        /**
         * Each page object is its own view, as instantiateItem returns it.
         */
        override fun isViewFromObject(view: View, page: Any): Boolean = view === page

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = layoutInflater.inflate(layoutId, container, false)
            // updateCover finds the page by this same position tag.
            page.tag = "ENCHANTED_VIEWPAGER_POSITION$position"
            container.addView(page)
            loadCover(page, player.channels[position].cover)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
            // The cast holds because instantiateItem always returns the inflated view.
            container.removeView(page as View)
        }

        fun updateCover(index: Int, cover: Cover) {
            // Does nothing when the fragment has no view or the pager has not built that page.
            view?.findViewWithTag<View>("ENCHANTED_VIEWPAGER_POSITION$index")?.let { loadCover(it, cover) }
        }

        private fun loadCover(page: View, cover: Cover) {
            val image = page.findViewById<ImageView>(R.id.ivCover)
            // Glide ties the request to the lifecycle of the image's context.
            val request = Glide.with(image.context).load(cover.url)
                .placeholder(cover.placeholder)
                .error(cover.placeholder)
            coverTransformation()?.let { request.transform(it) }
            request.into(image)
        }

        /** The Glide transformation that the `coverTransform` setting names. */
        private fun coverTransformation(): BitmapTransformation? =
            when (CoreRMGApp.inst.settingsStore.coverTransform) {
                CornerStyle.circleWithBorder -> CircleCropTransformation(context, true)
                CornerStyle.circleWithoutBorder -> CircleCropTransformation(context, false)
                CornerStyle.roundCorners -> RoundedCornersTransformation(context)
                CornerStyle.none -> null
            }
    }
}
