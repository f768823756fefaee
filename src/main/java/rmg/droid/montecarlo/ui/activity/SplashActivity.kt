/*
 * Gates entry to MusicActivity by first asking for the phone-state permission when it is missing.
 * If the app already reports ready, it opens the music screen at once. Otherwise it enqueues a
 * channel request with this activity as the Retrofit callback. A usable answer is sorted and
 * handed to MonteApp before moving on, while an empty body or a failure shows a retry panel that
 * restarts loading. The pending call is kept so onDestroy can cancel it.
 */
package rmg.droid.montecarlo.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.app.MonteApp
import rmg.droid.montecarlo.network.entity.ApiChannel
import rmg.droid.montecarlo.network.entity.ListResponse
import util.Utils
import viewmodel.CompetitionViewModel

class SplashActivity : AppCompatActivity(), Callback<ListResponse<ApiChannel>> {

    /**
     * Holds the last enqueued request; each retry replaces it, so only the most recent call is
     * cancelled on destroy.
     */
    private var pendingCall: Call<ListResponse<ApiChannel>>? = null
    private val viewModel by lazy { CompetitionViewModel(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_splash)
        Utils.setupWindow(this, View.SYSTEM_UI_FLAG_VISIBLE)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestPhonePermission()
        } else {
            startLoading()
        }

    }

    private fun startLoading() {
        // Hiding also drops the retry click handler, so a second tap cannot start another request
        // while this one runs.
        hideRetry()
        if (MonteApp.instance().isReady()) {
            openMusicActivity()
        } else {
            pendingCall = viewModel.fetchChannels()
            pendingCall?.enqueue(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A call still running is cancelled, so no answer reaches a destroyed activity.
        pendingCall?.let {
            if (!it.isCanceled()) {
                it.cancel()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Loading starts whatever the user answered; 212 matches the request code sent by
        // requestPhonePermission.
        startLoading()

        if (requestCode == 212 && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
            }
        }
    }

    private fun requestPhonePermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.READ_PHONE_STATE),
            212
        )
    }

    fun hideRetry() {
        findViewById<RelativeLayout>(R.id.retryLayout).visibility = View.GONE
        findViewById<Button>(R.id.retryButton).setOnClickListener(null)
    }

    fun showRetry() {
        findViewById<RelativeLayout>(R.id.retryLayout).visibility = View.VISIBLE
        findViewById<Button>(R.id.retryButton).setOnClickListener {
            startLoading()
        }
    }

    private fun openMusicActivity() {
        viewModel.prepare()
        startActivity(Intent(this, MusicActivity::class.java))
        // finish removes the splash from the task, so Back from the music screen does not return
        // here.
        finish()
    }

    override fun onResponse(call: Call<ListResponse<ApiChannel>>?, response: Response<ListResponse<ApiChannel>>?) {
        // Retrofit gives a null body for a non-success response; that case, like a missing item
        // list, leads to the retry panel. Channels are sorted by ascending order before MonteApp
        // stores them.
        val body = response?.body()?.items?.let {
            it.sortedBy { channel -> channel.order }
        }
        if (body != null) {
            MonteApp.instance().loadChannels(body)
            openMusicActivity()
        } else {
            showRetry()
        }
    }

    override fun onFailure(call: Call<ListResponse<ApiChannel>>?, t: Throwable?) {
        showRetry()
    }

    companion object
}
