/*
 * Shows the radio screen: a station pager with tabs, play and like buttons, a song-history list,
 * and a paged promotional slider that loads more pages as the user scrolls. The fragment binds to
 * AdmanPlayerService in onResume and attaches an ad banner once the service connects. It then
 * receives the service's playback callbacks. When the user swipes to another station page, the
 * fragment plays an ad first and remembers the page in currentStation. When the ad ends, onStopped
 * selects that station again. History mode swaps between two ConstraintSets with animated
 * transitions, so onViewCreated must clone those sets before any listener can switch modes.
 */
package radio

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.viewpager.widget.ViewPager

import com.google.android.material.snackbar.Snackbar
import com.transitionseverywhere.ChangeBounds
import com.transitionseverywhere.Explode
import com.transitionseverywhere.Fade
import com.transitionseverywhere.TransitionManager
import com.transitionseverywhere.TransitionSet

import base.BaseFragment

import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.network.entity.Item
import rmg.droid.montecarlo.network.entity.ItemSlider
import rmg.droid.montecarlo.network.entity.ResponceSlider
import rmg.droid.montecarlo.service.AdmanPlayerService
import rmg.droid.montecarlo.ui.activity.MusicActivity
import rmg.droid.rmgcore.app.CoreRMGApp
import rmg.droid.rmgcore.entity.Channel
import rmg.droid.rmgcore.entity.Track
import rmg.droid.rmgcore.media.MediaPlayerService
import rmg.droid.rmgcore.ui.custom.CenteringTabLayout
import rmg.droid.rmgcore.ui.custom.pager.EnchantedViewPager

import ads.AdBanner
import ads.AdmanBannerView
import app.history.HistorySongAdapter
import app.history.SliderAdapter
import app.prefs.isLiked
import app.ui.program.ProgramFragment
import viewmodel.CompetitionViewModel
import share.ShareHelper
import util.AnimationType
import util.AnimatorUtils
import util.PagerUtils
import views.ViewUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the slider's click listener and as the ad service's playback callback, so events from
 * both arrive on this one object.
 */
class RadioFragment :
        BaseFragment(),
        SliderAdapter.SliderListener,
        AdmanPlayerService.PlaybackCallback {

    override val layoutId: Int get() = R.layout.l_cover

    /**
     * False shows the radio layout and true shows the history layout; setHistoryMode does nothing
     * when asked for the current value.
     */
    private var historyMode: Boolean = false
    /**
     * Changed only by toggleSearch, which derives every search-related visibility from it.
     */
    private var searchVisible: Boolean = false
    /**
     * Cloned from the inflated layout while it is still in its radio arrangement, so applying it
     * later restores the original positions.
     */
    private lateinit var radioConstraintSet: ConstraintSet
    /**
     * Cloned from the separate fmt_radio_history layout resource; only its constraints are used,
     * never its views.
     */
    private lateinit var historyConstraintSet: ConstraintSet

    override val isTimelineEnabled: Boolean
        get() = resources.getBoolean(R.bool.timeline_enabled)

    /**
     * This and total are copied from each slider response.
     */
    private var perPage: Int = 0
    /**
     * The station page most recently selected; onStopped selects it again once the ad finishes.
     */
    private var currentStation: Int = 0
    private var total: Int = 0
    /**
     * True from the moment a page change starts an ad until onStopped runs, so further page swipes
     * during the ad do not start another ad.
     */
    private var pendingStation: Boolean = false

    private lateinit var sliderLayoutManager: LinearLayoutManager


    private var adBanner: AdBanner? = null
    private var admanPlayer: com.instreamatic.adman.AdManager? = null
    private var playerService: AdmanPlayerService? = null
    private var serviceBound: Boolean = false
    /**
     * Passed to requestPermissions to tag the RECORD_AUDIO request.
     */
    private val permissionRequestCode: Int = 1

    /**
     * Created on first use, which is the loadSlider call in onViewCreated; activity!! throws if
     * the fragment is not attached at that moment.
     */
    private val historyApi: CompetitionViewModel by lazy {
        CompetitionViewModel(activity!!.application)
    }
    /**
     * Starts empty and is refilled with the channel's history on every showChannel call.
     */
    private val historyAdapter: HistorySongAdapter = HistorySongAdapter(emptyList())

    /**
     * Starts true, so the scroll listener cannot request a page before the first loadSlider has
     * finished.
     */
    private var loading: Boolean = true
    private var nextPage: Int = 1
    /**
     * Starts at 1 so the check nextPage <= totalPages lets page 1 through before any response has
     * set the real count.
     */
    private var totalPages: Int = 1

    private val sliderAdapter: SliderAdapter = SliderAdapter(this)

    /**
     * Inflates fmt_radio without attaching it; the container only supplies layout parameters.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        return inflater.inflate(R.layout.fmt_radio, group, false)
    }

    /**
     * Refreshes the screen from a channel: history rows, the title and artist the player reports,
     * the like state and the station cover.
     */
    override fun showChannel(channel: Channel) {
        historyAdapter.setSongs(channel.songsHistory ?: emptyList())
        historyAdapter.notifyDataSetChanged()
        view!!.findViewById<TextView>(R.id.tvTitle).text = player.title
        view!!.findViewById<TextView>(R.id.tvSubtitle).text = player.artist

        val track: Track = channel.track
        // A default track is never shown as liked; otherwise the stored like state decides, and a
        // missing context also gives false.
        view!!.findViewById<ImageView>(R.id.btnLike).isSelected =
            when (track.isDefault) {
                true -> false
                else -> context?.let { it.isLiked(track) } == true
            }

        // Sets the heart icon from the selection state just computed, so icon and state stay in
        // step.
        ViewUtils.changeImage(view!!.findViewById<ImageView>(R.id.btnLike),
            when (view!!.findViewById<ImageView>(R.id.btnLike).isSelected) {
                true -> R.drawable.ic_heart_selected
                else -> R.drawable.ic_heart
            })

        // Uses the channel's position in player.channels as the pager index of the cover to
        // update.
        stationsAdapter.updateCover(player.channels.indexOf(channel), channel.cover)
        return
    }

    /**
     * Switches the player to the channel at this position.
     */
    override fun onPositionChanged(position: Int) {
        player.switchChannel(position)
        return
    }

    /**
     * Both play buttons show pause while playing and play otherwise; the title then follows the
     * playback state.
     */
    override fun updatePlayButtons() {
        ViewUtils.changeImage(
                view!!.findViewById<ImageView>(R.id.btnPlayStop),
                when (player.isPlaying) {
                    true -> R.drawable.ic_pause_ui
                    else -> R.drawable.ic_play_ui
                })
        ViewUtils.changeImage(
                view!!.findViewById<ImageView>(R.id.btnPlayStopHistory),
                when (player.isPlaying) {
                    true -> R.drawable.ic_pause_history
                    else -> R.drawable.ic_play_history
                })

        when (player.playbackState) {
            // Only PLAYING shows the real track; paused, loading and error states show a status
            // title over the channel's default artist, and any other state leaves the text alone.
            MediaPlayerService.PlaybackState.PLAYING -> showChannel(player.currentChannel)
            MediaPlayerService.PlaybackState.PAUSED -> setTitleText(R.string.label_paused)
            MediaPlayerService.PlaybackState.LOADING -> setTitleText(R.string.label_loading)
            MediaPlayerService.PlaybackState.ERROR -> setTitleText(R.string.label_error_loading)
            else -> Unit
        }
        return
    }

    /**
     * This callback and onMessage are intentionally empty: the screen shows neither time progress
     * nor messages.
     */
    override fun onTimeProgress(progress: Int, timeProgress: String) {
        return
    }

    override fun onMessage(message: String?) {
        return
    }


    /**
     * When the service reports it is ready, playback is toggled, so a stopped station starts and a
     * playing one stops.
     */
    override fun onReady() {
        player.togglePlayback()
    }

    /**
     * Scrolls the slider one item past the clicked one; onPreviousClick scrolls one item back.
     */
    override fun onNextClick(position: Int) {
        view!!.findViewById<RecyclerView>(R.id.sliderList).smoothScrollToPosition(position + 1)
        return
    }

    override fun onPreviousClick(position: Int) {
        view!!.findViewById<RecyclerView>(R.id.sliderList).smoothScrollToPosition(position - 1)
        return
    }

    /**
     * Chooses the action by instanceType. For external_link, instanceId is used as the URI. For
     * news, the item is fetched before its detail screen opens. For show, a ProgramFragment is
     * pushed onto MusicActivity, and the cast throws if the host is another activity. For index
     * and any unknown type, nothing happens.
     */
    override fun onSliderClick(item: ItemSlider) {
        val intent: Intent
        when (item.instanceType) {
            "competition" -> {
                intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse("https://radio.example/competition"))
                startActivity(intent)
            }
            "external_link" -> {
                intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse(item.instanceId))
                startActivity(intent)
            }
            "index" -> Unit
            "news" -> loadNewsItem(item.instanceId)
            "show" -> (activity as MusicActivity).addFragment(ProgramFragment.create(item.instanceId))
            else -> Unit
        }
        return
    }

    override fun onPauseRequested() {
        // Toggling pauses a station that plays or loads; it would start one that is paused or failed.
        if (player.isPlaying || player.playbackState == MediaPlayerService.PlaybackState.LOADING) player.togglePlayback()
    }

    /**
     * Runs when the ad playback stops. It selects the remembered station again and clears the
     * flag, so the next page change can play an ad again.
     */
    override fun onStopped() {
        if (pendingStation) {
            selectStation(currentStation)
            pendingStation = false
        }
    }

    /**
     * The order of steps matters here. The constraint sets are cloned before anything changes the
     * layout, and the listeners are set up before the pager gets its adapter and starting page.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        initConstraintSets()
        setupListeners()

        view.findViewById<TextView>(R.id.tvHistoryTitle)
                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_history, 0, 0, 0);

        view.findViewById<CenteringTabLayout>(R.id.tabLayout)
                .setupWithViewPager(view.findViewById<ViewPager>(R.id.pagerStations))
        view.findViewById<EnchantedViewPager>(R.id.pagerStations).adapter = stationsAdapter
        // The pager opens on the channel the player already has, so returning to the screen keeps
        // the current station.
        view.findViewById<EnchantedViewPager>(R.id.pagerStations).currentItem = player.channelIndex

        view.findViewById<RecyclerView>(R.id.historyList).layoutManager =
                LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.historyList).adapter = historyAdapter

        // The block passed here selects the tab of the player's current channel.
        view.findViewById<CenteringTabLayout>(R.id.tabLayout).setDeferredBlock {
            getTabAt(player.channelIndex)?.select()
        }
        channelPresenter.onChannelSelected(player.currentChannel.channelName)

        // The slider is a horizontal list that shows one card at a time, because the
        // PagerSnapHelper below snaps each fling to a single item.
        sliderLayoutManager = LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(R.id.sliderList).setLayoutManager(sliderLayoutManager)
        view.findViewById<RecyclerView>(R.id.sliderList).adapter = sliderAdapter
        view.findViewById<RecyclerView>(R.id.sliderList)
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // For example, with 3 children laid out, 7 as the last visible position
                        // and 10 items, 3 + 7 >= 10 holds, so the next page loads. A last position
                        // of -1 means nothing is laid out, and that case is excluded.
                        val visibleItemCount = sliderLayoutManager.childCount
                        val totalItemCount = sliderLayoutManager.itemCount
                        val lastVisibleItem = sliderLayoutManager.findLastVisibleItemPosition()
                        // request the next slider page once the end of the list is visible
                        if (!loading
                                && nextPage <= totalPages
                                && visibleItemCount + lastVisibleItem >= totalItemCount
                                && lastVisibleItem >= 0) {
                            loadSlider()
                        }

                        return
                    }
                })

        PagerSnapHelper().attachToRecyclerView(view.findViewById<RecyclerView>(R.id.sliderList))

        // Requests the first slider page; later pages come only from the scroll listener.
        loadSlider()

        // Asks for microphone access each time the view is created, unless it is already granted.
        requestRecordPermission()
        return
    }

    override fun onResume() {
        super.onResume()
        // BIND_AUTO_CREATE creates the service if it is not running; when it connects,
        // serviceConnection hands the binder to bindPlayerService.
        activity?.bindService(Intent(CoreRMGApp.getAppContext(), AdmanPlayerService::class.java),
                serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding ends with the screen, so the service keeps neither this fragment nor its
        // connection.
        unbindPlayer()
    }

    private
    /**
     * Wires all controls. It relies on view being non-null, so it may only run from onViewCreated
     * onward.
     */
    fun setupListeners() {
        // On each page change, the station is selected at once and its index is remembered. An ad
        // starts only when the service is bound and no ad is already pending. When the service is
        // not bound, no ad plays and pendingStation stays false.
        PagerUtils.onPageSelected(view!!.findViewById<ViewPager>(R.id.pagerStations)) { i ->
            selectStation(i)
            currentStation = i
            channelPresenter.onChannelSelected(player.currentChannel.channelName)
            // the remembered station is selected again in onStopped()
            if (!pendingStation) {
                playerService?.let { service ->
                    service.playAd()
                    pendingStation = true
                }
            }
        }
        view!!.findViewById<ImageView>(R.id.btnPlayStop).setOnClickListener { t -> togglePlayback() }
        view!!.findViewById<ImageView>(R.id.btnPlayStopHistory)
                .setOnClickListener { v -> togglePlayback() }
        view!!.findViewById<ImageView>(R.id.btnLike).setOnClickListener { v -> onLikeClick(v) }
        view!!.findViewById<ImageView>(R.id.btnHistoryToggle)
                .setOnClickListener { v -> onHistoryToggleClick(v) }
        // The search button is always made visible here, whatever the layout declares.
        view!!.findViewById<ImageView>(R.id.btnSearch).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(R.id.btnSearch).setOnClickListener { v -> onSearchClick(v) }
        // Tapping the open search field closes it again through the same toggle.
        view!!.findViewById<View>(R.id.searchField).setOnClickListener { v -> onSearchCloseClick(v) }
        view!!.findViewById<ImageView>(R.id.btnHistoryPrev)
                .setOnClickListener { v -> onHistoryPrevClick(v) }
        view!!.findViewById<ImageView>(R.id.btnHistoryNext)
                .setOnClickListener { v -> onHistoryNextClick(v) }
        view!!.findViewById<ImageView>(R.id.btnHistoryPlay)
                .setOnClickListener { v -> onHistoryPlayClick(v) }
        view!!.findViewById<ImageView>(R.id.btnHistoryStop)
                .setOnClickListener { v -> onHistoryStopClick(v) }
        return
    }

    /**
     * Puts a status string in the title and the current channel's default artist in the subtitle.
     */
    private fun setTitleText(textRes: Int) {
        ViewUtils.changeText(view!!.findViewById<TextView>(R.id.tvTitle), textRes)
        view!!.findViewById<TextView>(R.id.tvSubtitle).text = player.currentChannel.defaultArtist
        return
    }

    /**
     * Only enters history mode; leaving it happens through the collapse listener that
     * setHistoryMode registers on the activity.
     */
    private fun onHistoryToggleClick(v: View) = setHistoryMode(true)

    private fun onSearchClick(v: View) {
        toggleSearch()
        return
    }

    private fun onSearchCloseClick(v: View) {
        toggleSearch()
        return
    }

    private fun onHistoryPrevClick(v: View) {
        onPrevStationClick()
        return
    }

    private fun onHistoryNextClick(v: View) {
        onNextStationClick()
        return
    }

    private fun onHistoryPlayClick(v: View) {
        onPlayStationClick()
        return
    }

    private fun onHistoryStopClick(v: View) {
        onStopStationClick()
        return
    }

    /**
     * Flips searchVisible and derives every search-related view from the new value. The delayed
     * transition begins before any visibility changes, so the change is animated. INVISIBLE keeps
     * each view's space in the layout.
     */
    private fun toggleSearch() {
        searchVisible = !searchVisible
        val visibility: Int = when (searchVisible) {
            true -> View.VISIBLE
            else -> View.INVISIBLE
        }

        TransitionManager.beginDelayedTransition(view!!.findViewById<View>(R.id.searchBar).getParent() as ViewGroup)
        view!!.findViewById<View>(R.id.searchBar).visibility = visibility
        view!!.findViewById<View>(R.id.searchField).visibility = visibility
        view!!.findViewById<ImageView>(R.id.btnHistoryPrev).visibility = visibility
        view!!.findViewById<ImageView>(R.id.btnHistoryNext).visibility = visibility
        view!!.findViewById<ImageView>(R.id.btnHistoryPlay).visibility = visibility
        view!!.findViewById<ImageView>(R.id.btnHistoryStop).visibility = visibility
        // The button shows a close icon while search is open and a send icon while it is closed.
        view!!.findViewById<ImageView>(R.id.btnSearch)
                .setImageResource(when (searchVisible) {
                    true -> R.drawable.ic_close
                    else -> R.drawable.ic_send
                })
        return
    }

    /**
     * Refuses the like with a toast when liking is disabled. Otherwise it flips the button, stores
     * the new state, animates the heart and informs the presenter. The cast holds because this
     * handler is attached only to btnLike.
     */
    private fun onLikeClick(view : View?) {
        if (isLikeDisabled()) {
            Toast.makeText(context, R.string.error_cannot_like, Toast.LENGTH_LONG).show();
        } else {
            (view as ImageView).isSelected = !view.isSelected;
            setLikedState(view.isSelected)
            animateLikeButton()

            channelPresenter.onLikeChanged(player.currentChannel)
        }
    }

    /**
     * Switches between the radio and history layouts. The transitions must begin before the
     * constraint set is applied, because TransitionManager records the start state at that call
     * and animates to the constraints applied afterwards.
     */
    private fun setHistoryMode(mode: Boolean) {
        if (mode == historyMode) return;
        historyMode = mode

        // Entering history mode closes an open search first, so its views do not stay over the
        // history layout.
        if (mode) {
            if (searchVisible) {
                toggleSearch()
            }
        }

        var musicActivity: MusicActivity? = getActivity() as? MusicActivity
        if (musicActivity != null) {
            // In history mode the toolbar collapses, and collapsing it again later leaves history
            // mode; leaving history mode expands the toolbar, removes that listener and refreshes
            // the station pages.
            if (historyMode) {
                musicActivity.findViewById<ImageView>(R.id.ivBackground).scaleType = ImageView.ScaleType.CENTER_INSIDE
                musicActivity.collapseToolbar();
                musicActivity.setCollapseListener { setHistoryMode(false) }
            } else {
                musicActivity.findViewById<ImageView>(R.id.ivBackground).scaleType = ImageView.ScaleType.CENTER_CROP
                musicActivity.expandToolbar()
                musicActivity.setCollapseListener(null);
                stationsAdapter.notifyDataSetChanged()
            }
        }

        // ChangeBounds moves every view except the ones listed; those listed views explode in and
        // out instead, starting 150 ms later.
        val changeBounds = ChangeBounds()
                .excludeTarget(view!!.findViewById<View>(R.id.pagerStations), true)
                .excludeTarget(view!!.findViewById<View>(R.id.tvTrackInfo), true)
                .excludeTarget(view!!.findViewById<View>(R.id.btnPlayStopHistory), true)
                .excludeTarget(view!!.findViewById<View>(R.id.btnPlayStop), true)
                .excludeTarget(view!!.findViewById<View>(R.id.btnLike), true)
                .excludeTarget(view!!.findViewById<View>(R.id.btnHistoryToggle), true)
                .excludeTarget(view!!.findViewById<View>(R.id.tvHistoryTitle), true)

        val explode = Explode()
                .addTarget(view!!.findViewById<View>(R.id.tvTrackInfo))
                .addTarget(view!!.findViewById<View>(R.id.tvHistoryTitle))
                .addTarget(view!!.findViewById<View>(R.id.btnPlayStopHistory))
                .addTarget(view!!.findViewById<View>(R.id.btnPlayStop))
                .addTarget(view!!.findViewById<View>(R.id.btnLike))
                .addTarget(view!!.findViewById<View>(R.id.btnHistoryToggle))
                .setStartDelay(150);

        val togetherSet = TransitionSet()
                .addTransition(changeBounds)
                .addTransition(explode)
        togetherSet.setOrdering(TransitionSet.ORDERING_TOGETHER)

        val fade = Fade()
                .addTarget(view!!.findViewById<View>(R.id.pagerStations))
        // Entering history mode runs the bounds change and the explode together. Leaving it runs
        // them first, then fades the station pager back in over 500 ms.
        if (historyMode) {
            TransitionManager.beginDelayedTransition(view!!.findViewById<ViewGroup>(R.id.radioConstraintLayout), togetherSet)
        } else {
            val sequentialSet = TransitionSet()
                    .addTransition(togetherSet)
                    .addTransition(fade)
            sequentialSet.setOrdering(TransitionSet.ORDERING_SEQUENTIAL)
            fade.setDuration(500)
            TransitionManager.beginDelayedTransition(view!!.findViewById<ViewGroup>(R.id.radioConstraintLayout), sequentialSet)
        }

        val set: ConstraintSet
        set = when (historyMode) {
            true -> historyConstraintSet
            else -> radioConstraintSet
        }
        set.applyTo(view!!.findViewById<ConstraintLayout>(R.id.radioConstraintLayout))

        // The slider is hidden in history mode but keeps its space, since INVISIBLE is used rather
        // than GONE.
        if (historyMode) {
            view!!.findViewById<RecyclerView>(R.id.sliderList).visibility = View.INVISIBLE
        } else {
            view!!.findViewById<RecyclerView>(R.id.sliderList).visibility = View.VISIBLE
        }
    }

    private fun loadNewsItem(itemId: String) {
        historyApi.getNewsItem(itemId).enqueue(object : Callback<Item> {
            override fun onResponse(call: Call<Item>, response: Response<Item>) {
                // The body is null for an unsuccessful response, in which case no detail screen
                // opens.
                val item: Item? = response.body()
                // The screen may have gone before the answer came.
                if (item != null) {
                    (activity as? MusicActivity)?.openDetail(item)
                }
            }

            override fun onFailure(call: Call<Item>, t: Throwable) {
            }
        })
    }

    /**
     * If the permission is already granted, nothing happens. If Android says a rationale should be
     * shown, the request waits until the user presses OK on the snackbar; otherwise the system
     * dialog is requested straight away.
     */
    private fun requestRecordPermission() {
        val rl = view?.findViewById<View>(R.id.radioConstraintLayout) as View
        val ctx = activity?.baseContext

        if (ContextCompat.checkSelfPermission(ctx!!,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                            Manifest.permission.RECORD_AUDIO)) {
                // Any exception thrown while building or showing the snackbar is swallowed, and
                // then no prompt appears at all.
                try {
                    Snackbar.make(rl, R.string.permission_record_audio_rationale,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok,
                                    { v -> onPermissionRationaleOk(v) })
                            .show()
                } catch (e: Exception) { }
            } else {
                ActivityCompat.requestPermissions(requireActivity(),
                        arrayOf(Manifest.permission.RECORD_AUDIO), permissionRequestCode)
            }
        }
    }

    private fun onPermissionRationaleOk(v: View?) {
        ActivityCompat.requestPermissions(requireActivity(),
                arrayOf(Manifest.permission.RECORD_AUDIO), permissionRequestCode)
    }

    /**
     * Setting loading first blocks the scroll listener from sending a duplicate request while this
     * one is in flight; both outcomes clear it. A failure or an empty body leaves nextPage
     * unchanged, so a later scroll asks for the same page again.
     */
    private fun loadSlider() {
        loading = true
        historyApi.getSlider(nextPage).enqueue(object : Callback<ResponceSlider> {
            override fun onResponse(call: Call<ResponceSlider>, response: Response<ResponceSlider>) {
                loading = false
                response.body()?.let { itSlider: ResponceSlider ->
                    sliderAdapter.addSliders(itSlider.items)
                    // nextPage moves past the last page. For example, page 1 of 3 gives nextPage
                    // 2, while page 3 of 3 gives 4. Because the scroll listener stops loading once
                    // nextPage passes totalPages, no further requests follow.
                    nextPage = itSlider.page + 1
                    perPage = itSlider.perPage
                    totalPages = itSlider.pages
                    total = itSlider.total
                }
            }

            override fun onFailure(call: Call<ResponceSlider>, t: Throwable) {
                loading = false
            }
        })
    }

    /**
     * Must run before setHistoryMode can be reached, because both sets are lateinit. It also
     * resets the heart icon and picks the pager effect from a boolean resource.
     */
    private fun initConstraintSets() {
        radioConstraintSet = ConstraintSet()
        radioConstraintSet.clone(view!!.findViewById<ConstraintLayout>(R.id.radioConstraintLayout))
        historyConstraintSet = ConstraintSet()
        historyConstraintSet.clone(context, R.layout.fmt_radio_history)
        ViewUtils.changeImage(view!!.findViewById<ImageView>(R.id.btnLike), R.drawable.ic_heart)
        if (resources.getBoolean(R.bool.pager_show_scale)) {
            view!!.findViewById<EnchantedViewPager>(R.id.pagerStations).enableScaleEffect()
        } else {
            view!!.findViewById<EnchantedViewPager>(R.id.pagerStations).disableEffects()
        }
    }

    /**
     * Each of the four history-row buttons calls ShareHelper.share with this fragment.
     */
    private fun onPrevStationClick() = ShareHelper.share(this)
    private fun onNextStationClick() = ShareHelper.share(this)
    private fun onPlayStationClick() = ShareHelper.share(this)
    private fun onStopStationClick() = ShareHelper.share(this)

    /**
     * Clears the service callback first, so no playback events reach this fragment during
     * teardown. It then dismisses the banner, detaches it from the ad manager and drops both
     * references.
     */
    private fun releaseAdman() {
        playerService?.setCallback(null)
        if (adBanner != null) {
            adBanner!!.dismiss()
            if (admanPlayer != null) {
                admanPlayer!!.unbind(adBanner)
            }
            adBanner = null
        }
        if (admanPlayer != null) {
            admanPlayer = null
        }
    }

    /**
     * A connection calls bindPlayerService; a disconnection from the service side runs the same
     * teardown as destroying the view.
     */
    private val serviceConnection =
        object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, binder: IBinder) =
                    bindPlayerService(binder)
            override fun onServiceDisconnected(className: ComponentName) = unbindPlayer()
        }

    /**
     * Calls unbindService only when a service was actually obtained, then resets serviceBound.
     */
    private fun unbindPlayer() {
        releaseAdman()

        if (playerService != null) {
            activity?.unbindService(serviceConnection)
            playerService = null
        }
        serviceBound = false
    }

    /**
     * The cast to LocalBinder assumes the binder comes from AdmanPlayerService in this process.
     */
    private fun bindPlayerService(binder: IBinder) {
        playerService = (binder as AdmanPlayerService.LocalBinder).getService()

        bindAdman()
    }

    /**
     * Requires playerService to be set, so it is called only from bindPlayerService. A banner is
     * created once and reused across reconnects, and it is shown only when the ad manager already
     * reports it is ready.
     */
    private fun bindAdman() {
        if (serviceBound) return

        admanPlayer = playerService!!.getAdman()

        if (adBanner == null) adBanner = AdmanBannerView(requireActivity())
        admanPlayer!!.bind(adBanner)
        playerService!!.setCallback(this)
        if (admanPlayer!!.isReady()) adBanner?.show()
    }

    /**
     * Flips the heart out, swaps its icon to match the current selection at the midpoint, then
     * flips it back in. The animation is skipped when there is no context or an animator fails to
     * load.
     */
    private fun animateLikeButton() {
        context?.let { ctx ->
            AnimatorUtils.loadOutAnimator(ctx,
                    AnimationType.FLIP_FAST)?.let { animator ->
                AnimatorUtils.playThen(animator, view!!.findViewById<View>(R.id.btnLike)) {
                    ViewUtils.changeImage(view!!.findViewById<ImageView>(R.id.btnLike),
                            when (view!!.findViewById<ImageView>(R.id.btnLike).isSelected) {
                                true -> R.drawable.ic_heart_selected
                                else -> R.drawable.ic_heart
                            })
                    context?.let { innerCtx ->
                        AnimatorUtils.loadInAnimator(innerCtx,
                                AnimationType.FLIP_FAST)?.let { inAnimator ->
                            AnimatorUtils.play(inAnimator, view!!.findViewById<View>(R.id.btnLike))
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Builds the fragment without arguments; all state comes from the player and from network
         * responses.
         */
        fun create(): RadioFragment {
            return RadioFragment()
        }
    }
}
