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

import com.instreamatic.fenvelia.FenveliaRequest
import com.instreamatic.fenvelia.Type
import com.instreamatic.fenvelia.a_2
import com.instreamatic.fenvelia.d_2

import app.fenvelia.FenveliaVoiceScreen

import q3.c_2
import r3.b_2

import java.util.Timer
import java.util.TimerTask

class FenveliaPlayerService : Service(), b_2.b_3, AudioManager.OnAudioFocusChangeListener {
    private val binder = LocalBinder()

    private var fenvelia: d_2? = null
    fun getFenvelia(): d_2? = fenvelia

    private var callback: PlaybackCallback? = null
    private var handler: Handler? = null
    private var timer: Timer? = null

    private var adReady = false
    private var audioFocus = AudioManager.AUDIOFOCUS_NONE

    private var stopTask: TimerTask? = null

    inner class LocalBinder : Binder() {
        fun getService(): FenveliaPlayerService = this@FenveliaPlayerService
    }

    override fun onBind(intent: Intent): IBinder {
        log("onBind", false)
        return binder
    }

    override fun onUnbind(intent: Intent): Boolean {
        log("onUnBind", false)
        setCallback(null)
        // Returning false means onRebind is not called when a client binds again.
        return false
    }

    override fun x(event: b_2) {
        log("onFenveliaEvent: ${event.b().name}", false)
        when(event.b()) {
            b_2.c_2.READY -> adReady = true
            // Once the ad starts the callback is asked to pause first, and the ready flag is
            // cleared so the delayed stop and resume timers do nothing.
            b_2.c_2.STARTED -> {
                callback?.onPauseRequested()
                adReady = false
            }
            // On failure or completion the callback is told playback stopped; with no callback
            // attached the handler simply returns.
            b_2.c_2.FAILED, b_2.c_2.COMPLETED -> callback?.onStopped() ?: return
            b_2.c_2.SKIPPED, b_2.c_2.NONE -> callback?.onStopped() ?: return
            else -> {}
        }
    }

    fun setCallback(callback: PlaybackCallback?) {
        this.callback = callback
    }

    override fun onCreate() {
        super.onCreate()
        log("onCreate", false)
        initFenvelia()
        initHandler()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            RESUME -> resumeWithFocus(true, true)
            START -> playAd()
            PAUSE -> pausePlayback(true)
            STOP -> stop()
        }
        // START_STICKY lets the system recreate the service after it is killed.
        return START_STICKY
    }

    fun loadAd() {
        fenvelia?.w()
    }

    fun scheduleStop() {
        val service = this

        // After 15000 ms, unless cancelScheduledStop cancels it first, the callback is notified and
        // a resume is scheduled only if an ad is still ready; otherwise nothing happens.
        stopTask = object : TimerTask() { override fun run() = onStopTimeout(service) }
        handler?.postDelayed(stopTask!!, 15000)
    }

    private fun onStopTimeout(service: FenveliaPlayerService) {
        if (service.adReady) {
            service.callback?.onReady()
            service.scheduleResume()
        }
    }

    fun scheduleResume() {
        val service = this

        // The ready flag is checked again after 1000 ms, because the ad may have started or been
        // stopped in the meantime.
        Handler().postDelayed({ onResumeTimeout(service) }, 1000)
    }

    private fun onResumeTimeout(service: FenveliaPlayerService) {
        if (service.adReady) service.resumePlayback()
    }

    fun playAd() {
        resumeWithFocus(true, true)
    }

    private fun pausePlayback(withFenvelia: Boolean) {
        log("CMD pause, withFenvelia: $withFenvelia", false)
        cancelScheduledStop()
        if (withFenvelia) pauseFenvelia()
    }

    private fun stop() {
        log("CMD stop", true)
        cancelScheduledStop()

        stopFenvelia()
        abandonAudioFocus2()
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
     * The callback pauses its own playback before focus is taken and the ad plays.
     */
    fun resumePlayback() {
        callback?.onPauseRequested()
        requestAudioFocus()
        fenvelia?.o()
        fenvelia?.d()
    }

    fun stopFenvelia() {
        adReady = false
        fenvelia?.N()
        callback?.onStopped() ?: return
    }

    private fun resumeWithFocus(withFocus: Boolean, withFenvelia: Boolean) {
        log("resume, [audioFocus, withFenvelia]: $withFocus, $withFenvelia", false)
        if (withFocus) requestAudioFocus()

        // Playing needs both the flag and an ad reported available by fenvelia; a focus request alone
        // never starts playback.
        if (fenvelia?.q() == true) {
            if (withFenvelia) play()
        }
    }

    fun pauseFenvelia() {
        fenvelia?.a()
    }

    fun play() {
        fenvelia?.d()
    }

    private fun requestAudioFocus() {
        // Focus is reset to NONE before asking, so a later GAIN is not read as a return from
        // ducking.
        audioFocus = AudioManager.AUDIOFOCUS_NONE
        val systemService = getSystemService(AUDIO_SERVICE)
        val audioManager = systemService as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            // Transient focus with delayed gain allowed means the grant may come later through
            // onAudioFocusChange.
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
        stopForeground(true)

        abandonAudioFocus2()
        release()
        // The timer's thread ends with the service.
        timer?.cancel()
    }

    private fun abandonAudioFocus2() {
        val systemService = getSystemService(AUDIO_SERVICE)
        (systemService as AudioManager).abandonAudioFocus(this)
    }

    /**
     * The previous focus state is stored only after handling, so a GAIN that follows a duck-only
     * loss skips resuming, since nothing was paused for ducking.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        var s = ""
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                s = "AUDIOFOCUS_GAIN"
                if (audioFocus != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    resumeWithFocus(false, false)
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                stop()
                s = "AUDIOFOCUS_LOSS"
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                pausePlayback(false)
                s = "AUDIOFOCUS_LOSS_TRANSIENT"
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> s = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK"
        }
        // This records every change, including ones the when block ignores, so the next GAIN
        // compares against the latest state.
        audioFocus = focusChange
        log(String.format("onAudioFocusChange: event %s ( %d )", s, focusChange), false)
    }

    private fun initFenvelia() {
        val fenveliaRequest = FenveliaRequest.Builder()
            .setSiteId(865)
            .setRegion(c_2.f)
            .setType(Type.VOICE)
            .build()

        fenvelia = a_2(this, fenveliaRequest)

        fenvelia?.r(a4.a_2(this))
        // the voice screen shows while a voice ad plays
        fenvelia?.r(FenveliaVoiceScreen())
        fenvelia?.i(this)

        loadAd()
    }

    private fun release() {
        // stopFenvelia still uses the callback, so it runs before fenvelia is released and set to null.
        if (fenvelia != null) {
            stopFenvelia()
            fenvelia?.b()
            fenvelia = null
        }
    }

    private fun initHandler() {
        timer = Timer()
        if (handler == null) handler = Handler()
    }

    // Only messages marked as important are forwarded to the callback
    private fun log(msg: String, important: Boolean) {
        if (!important) return
        callback?.onMessage(String.format("%s %s", "DAP_Service", msg)) ?: return
    }

    interface PlaybackCallback {
        fun onReady()
        fun onPauseRequested()
        fun onStopped()
        fun onMessage(message: String?)
    }

    companion object {
        const val START = "start"

        const val RESUME = "resume"
        const val PAUSE = "pause"
        const val STOP = "stop"
    }
}
