/*
 * Abstract Application base that subclasses configure through abstract title, activity class,
 * analytics id and store properties. onCreate publishes the instance to the companion's inst and
 * builds a default PlayerController, which initMediaRepository can later replace with one given
 * covers and channels. serviceConnection stores the MediaPlayerService taken from its LocalBinder
 * and sets serviceBound, the flag that unbindPlayerService checks.
 */
package rmg.droid.rmgcore.app

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import androidx.appcompat.app.AppCompatDelegate
import app.player.PlayerController
import media.cover.CoversManager
import media.prefs.MediaPreferences
import rmg.droid.rmgcore.entity.Channel
import rmg.droid.rmgcore.media.MediaPlayerService
import store.ChannelStore

abstract class CoreRMGApp : Application() {
    private var mediaPlayerService: MediaPlayerService? = null
    var serviceBound = false
    abstract val appTitle: CharSequence
    val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast needs a MediaPlayerService.LocalBinder; any other binder throws
            // ClassCastException.
            mediaPlayerService = (service as MediaPlayerService.LocalBinder).service
            serviceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            serviceBound = false
        }
    }
    abstract val activityClass: Class<*>
    abstract val analyticsId: String
    lateinit var mediaRepository: PlayerController
        private set

    companion object {
        /**
         * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var inst: CoreRMGApp

        fun getAppContext(): Context = inst.applicationContext
    }

    abstract val channelStore: ChannelStore
    abstract val settingsStore: MediaPreferences
    fun stopPlayer() {
        mediaPlayerService?.stopPlayback()
    }

    fun unbindPlayerService() {
        // The guard avoids unbinding a connection that is not bound, which Android rejects with
        // IllegalArgumentException.
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }
    }

    /**
     * Overwrites the repository built in onCreate, so call it after onCreate.
     */
    open fun initMediaRepository(
        coversManager: CoversManager,
        channels: List<Channel>,
    ) {
        mediaRepository = PlayerController(
            app = this,
            coversManager = coversManager,
            channels = channels
        )
    }

    override fun onCreate() {
        super.onCreate()
        inst = this
        // For vector images
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        mediaRepository = PlayerController(this)
    }
}
