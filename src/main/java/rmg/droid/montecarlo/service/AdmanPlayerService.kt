/*
 * Plays voice ads through an AdManager inside an Android service that clients both bind to and
 * start with action intents. onCreate builds the manager, registers the service as its event
 * listener and begins loading, and ad events then toggle adReady and tell the bound callback when
 * to pause its own audio or that the ad stopped. scheduleStop arms a delayed check that, while an
 * ad is still ready, reports onReady and a second later resumes the ad. Pause and stop commands
 * cancel that pending check. Audio focus changes also pause, stop or resume the ad, and onDestroy
 * releases the manager and the focus.
 */
package rmg.droid.montecarlo.service

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder

import com.instreamatic.adman.AdmanRequest
import com.instreamatic.adman.Type
import com.instreamatic.adman.AdManagerImpl
import com.instreamatic.adman.AdManager

import app.adman.AdmanVoiceScreen

import com.instreamatic.adman.Region
import com.instreamatic.adman.AdEvent
import com.instreamatic.adman.VoiceModule

import java.util.Timer
import java.util.TimerTask

class AdmanPlayerService : Service(), AdEvent.Listener, AudioManager.OnAudioFocusChangeListener {
    private val binder = LocalBinder()

    private var adman: AdManager? = null
    /**
     * Returns null once release has run in onDestroy.
     */
    fun getAdman(): AdManager? = adman

    private var callback: PlaybackCallback? = null
    private var handler: Handler? = null
    private var timer: Timer? = null

    /**
     * True from a READY event until STARTED or stopAdman; both delayed checks read it, so clearing
     * it stops a pending resume.
     */
    private var adReady = false
    /**
     * Last focus change seen; requestAudioFocus resets it to NONE, and the gain branch reads the
     * previous value.
     */
    private var audioFocus = AudioManager.AUDIOFOCUS_NONE

    /**
     * Task posted to handler by scheduleStop, or null when none is pending.
     */
    private var stopTask: TimerTask? = null

    inner class LocalBinder : Binder() {
        fun getService(): AdmanPlayerService = this@AdmanPlayerService
    }

    override fun onBind(intent: Intent): IBinder {
        log("onBind", false)
        return binder
    }

    /**
     * Dropping the callback keeps events from reaching a client that has gone; returning false
     * means onRebind is not called on a later bind.
     */
    override fun onUnbind(intent: Intent): Boolean {
        log("onUnBind", false)
        setCallback(null)
        return false
    }

    override fun onAdEvent(event: AdEvent) {
        log("onAdEvent: ${event.type.name}", false)
        when(event.type) {
            AdEvent.Type.READY -> adReady = true
            // The client is asked to pause before the ad is heard, and clearing adReady keeps a
            // pending timeout from replaying a started ad.
            AdEvent.Type.STARTED -> {
                callback?.onPauseRequested()
                adReady = false
            }
            AdEvent.Type.FAILED, AdEvent.Type.COMPLETED -> callback?.onStopped() ?: return
            AdEvent.Type.SKIPPED, AdEvent.Type.NONE -> callback?.onStopped() ?: return
            else -> {}
        }
    }

    fun setCallback(callback: PlaybackCallback?) {
        this.callback = callback
    }

    override fun onCreate() {
        super.onCreate()
        log("onCreate", false)
        initAdman()
        initHandler()
    }

    /**
     * START and RESUME do the same thing, and a null or unknown action does nothing. START_STICKY
     * asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            RESUME -> resumeWithFocus(true, true)
            START -> playAd()
            PAUSE -> pausePlayback(true)
            STOP -> stop()
        }
        return START_STICKY
    }

    fun loadAd() {
        adman?.load()
    }

    fun scheduleStop() {
        val service = this

        // After 15000 ms, unless cancelScheduledStop cancels it first, the callback is notified and
        // a resume is scheduled only if an ad is still ready; otherwise nothing happens.
        stopTask = object : TimerTask() { override fun run() = onStopTimeout(service) }
        // The TimerTask is only used as a Runnable on the handler made in onCreate, not scheduled
        // on timer, so cancelScheduledStop must remove it from the handler.
        handler?.postDelayed(stopTask!!, 15000)
    }

    private fun onStopTimeout(service: AdmanPlayerService) {
        if (service.adReady) {
            service.callback?.onReady()
            service.scheduleResume()
        }
    }

    fun scheduleResume() {
        val service = this

        // This task is not kept in stopTask, so cancelScheduledStop cannot remove it; only the
        // adReady check below guards it.
        Handler().postDelayed({ onResumeTimeout(service) }, 1000)
    }

    /**
     * adReady is checked again because STARTED or stopAdman may have cleared it during the extra
     * second.
     */
    private fun onResumeTimeout(service: AdmanPlayerService) {
        if (service.adReady) service.resumePlayback()
    }

    fun playAd() {
        resumeWithFocus(true, true)
    }

    /**
     * Transient focus loss passes false, so only the scheduled stop is cancelled and the ad
     * manager keeps its state.
     */
    private fun pausePlayback(withAdman: Boolean) {
        log("CMD pause, withAdman: $withAdman", false)
        cancelScheduledStop()
        if (withAdman) pauseAdman()
    }

    /**
     * Clears the pending stop, stops the ad (clearing adReady and notifying the client), then
     * gives up focus.
     */
    private fun stop() {
        log("CMD stop", true)
        cancelScheduledStop()

        stopAdman()
        abandonAudioFocus()
    }

    private fun cancelScheduledStop() {
        if (stopTask != null) {
            log("schedule stop (cancel)", false)
            handler?.removeCallbacks(stopTask!!)
            stopTask!!.cancel()
            stopTask = null
        } else log("schedule stop", false)
    }

    /**
     * The client pauses first, then focus is requested before the manager resumes and plays.
     */
    fun resumePlayback() {
        callback?.onPauseRequested()
        requestAudioFocus()
        adman?.resume()
        adman?.play()
    }

    fun stopAdman() {
        adReady = false
        adman?.stop()
        callback?.onStopped() ?: return
    }

    private fun resumeWithFocus(withFocus: Boolean, withAdman: Boolean) {
        log("resume, [audioFocus, withAdman]: $withFocus, $withAdman", false)
        if (withFocus) requestAudioFocus()

        // Plays only if the manager reports a loaded ad; otherwise the command has no effect.
        if (adman?.isReady() == true) {
            if (withAdman) play()
        }
    }

    fun pauseAdman() {
        adman?.pause()
    }

    fun play() {
        adman?.play()
    }

    private fun requestAudioFocus() {
        // The reset keeps an earlier CAN_DUCK value from blocking the gain branch in
        // onAudioFocusChange.
        audioFocus = AudioManager.AUDIOFOCUS_NONE
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // API 26 and later need an AudioFocusRequest; with delayed gain accepted, focus may arrive
        // later as AUDIOFOCUS_GAIN in onAudioFocusChange.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            val audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this)
                .build()
            audioManager.requestAudioFocus(audioFocusRequest)
            return
        }
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
    }

    override fun onDestroy() {
        super.onDestroy()
        log("onDestroy", false)
        // Removes any foreground notification before focus and the ad manager are released.
        stopForeground(true)

        abandonAudioFocus()
        release()
        // The timer's thread ends with the service.
        timer?.cancel()
    }

    private fun abandonAudioFocus() {
        (getSystemService(AUDIO_SERVICE) as AudioManager).abandonAudioFocus(this)
    }

    override fun onAudioFocusChange(focusChange: Int) {
        var focusName = ""
        // Example: CAN_DUCK is stored first, so a following GAIN sees it and skips
        // resumeWithFocus; otherwise GAIN calls it with both flags false, which only logs.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                focusName = "AUDIOFOCUS_GAIN"
                if (audioFocus != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    resumeWithFocus(false, false)
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                stop()
                focusName = "AUDIOFOCUS_LOSS"
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                pausePlayback(false)
                focusName = "AUDIOFOCUS_LOSS_TRANSIENT"
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> focusName = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK"
        }
        // Stored after the switch so the gain check above compares against the previous change.
        audioFocus = focusChange
        log(String.format("onAudioFocusChange: event %s ( %d )", focusName, focusChange), false)
    }

    /**
     * The listener is added before loadAd, so the READY event from loading reaches onAdEvent.
     */
    private fun initAdman() {
        val admanRequest = AdmanRequest.Builder()
            .setSiteId(865)
            .setRegion(Region.f)
            .setType(Type.VOICE)
            .build()

        adman = AdManagerImpl(this, admanRequest)

        adman?.bind(VoiceModule(this))
        // the voice screen shows while a voice ad plays
        adman?.bind(AdmanVoiceScreen())
        adman?.addListener(this)

        loadAd()
    }

    /**
     * The null check makes a second call do nothing, and stopAdman runs first so the client hears
     * onStopped before the manager is dropped.
     */
    private fun release() {
        if (adman != null) {
            stopAdman()
            adman?.release()
            adman = null
        }
    }

    private fun initHandler() {
        timer = Timer()
        // The handler uses the looper of the thread running onCreate, which the delayed stop task
        // then runs on.
        if (handler == null) handler = Handler()
    }

    // Only messages marked as important are forwarded to the callback
    private fun log(msg: String, important: Boolean) {
        if (!important) return
        callback?.onMessage(String.format("%s %s", "DAP_Service", msg)) ?: return
    }

    /**
     * onReady fires from the stop timeout, onPauseRequested before an ad plays or resumes,
     * onStopped when an ad ends or is stopped, and onMessage carries only important log lines.
     */
    interface PlaybackCallback {
        fun onReady()
        fun onPauseRequested()
        fun onStopped()
        fun onMessage(message: String?)
    }

    /**
     * Intent action strings matched in onStartCommand.
     */
    companion object {
        const val START = "start"

        const val RESUME = "resume"
        const val PAUSE = "pause"
        const val STOP = "stop"
    }
}
