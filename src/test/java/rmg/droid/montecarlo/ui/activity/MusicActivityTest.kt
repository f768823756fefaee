/*
 * Runs MusicActivity in Robolectric against the local API server from startApi and checks its
 * bottom tab bar and an ad banner above it. Each test points the app at local servers through
 * system properties, loads one channel into MonteApp, registers the voice-ad service binder and
 * then builds the activity. After every click or touch the main looper is idled, so fragment
 * transactions finish before the container's top fragment is read. The finally blocks remove the
 * properties and stop the servers, so the settings end with the test.
 */
package rmg.droid.montecarlo.ui.activity

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads.AdImageView
import app.competition.CompetitionFragment
import app.ui.program.ProgramFragment
import library.DetailFragment
import library.LibraryFragment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import radio.RadioFragment
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.app.MonteApp
import rmg.droid.montecarlo.network.entity.ApiChannel
import rmg.droid.montecarlo.network.entity.Item
import rmg.droid.montecarlo.service.vast

@RunWith(RobolectricTestRunner::class)
class MusicActivityTest {

    @Test
    fun tabsAddTheirScreensShowSelectedAndToolbarBackPops() {
        val api = startApi()
        try {
            MonteApp.instance().loadChannels(listOf(ApiChannel("main", "Main", null, null, 1)))
            bindAdService()
            val activity = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
            // Read on each call, so it reports whichever fragment sits in the container after the
            // last transaction.
            val top = { activity.supportFragmentManager.findFragmentById(R.id.container)!!::class.java }
            val tabs = listOf("first", "second", "third", "fourth")
            // Tab views are found by resource name, so "second" + "Tab" resolves to
            // R.id.secondTab.
            fun id(name: String) = activity.resources.getIdentifier(name, "id", activity.packageName)
            assertEquals(RadioFragment::class.java, top())

            val screens = listOf(ProgramFragment::class.java, LibraryFragment::class.java,
                CompetitionFragment::class.java, RadioFragment::class.java)
            // Clicks run second, third, fourth, then first tab, while i indexes the expected
            // screen: i = 0 with tab = 1 clicks secondTab and expects ProgramFragment, and the
            // last pass returns to the Radio screen.
            for ((i, tab) in listOf(1, 2, 3, 0).withIndex()) {
                activity.requireViewById<View>(id(tabs[tab] + "Tab")).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(screens[i], top())
                // The selected tab's label shows in the selected colour, the others in the idle one.
                assertEquals(tabs.map { it == tabs[tab] }, tabs.map { activity.requireViewById<View>(id(it + "Icon")).isSelected })
                assertEquals(tabs.map { activity.getColor(if (it == tabs[tab]) R.color.shell_text else R.color.shell_tab_idle) },
                    tabs.map { activity.requireViewById<TextView>(id(it + "Label")).currentTextColor })
            }
            // Four clicks gave four back-stack entries, so returning to the first tab is pushed as
            // well rather than popping back.
            assertEquals(4, activity.supportFragmentManager.backStackEntryCount)

            // Opening an article must put DetailFragment on top and show the back view; clicking
            // that view pops to the screen below, here RadioFragment, and hides it again.
            activity.openDetail(Item("2024-06-02 11:30:00", "", "", "News", "", "n1", "<p>Text</p>"))
            shadowOf(Looper.getMainLooper()).idle()
            val back = activity.requireViewById<View>(R.id.tvBack)
            assertEquals(DetailFragment::class.java, top())
            assertEquals(View.VISIBLE, back.visibility)
            back.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(RadioFragment::class.java, top())
            assertEquals(View.GONE, back.visibility)

            // Back on the first screen leaves the activity
            val fresh = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
            fresh.onBackPressed()
            assertTrue(fresh.isFinishing)
        } finally {
            clearApiSettings()
            api.stop()
        }
    }

    @Test
    fun aTouchOnATabUnderAReadyAdOpensItsScreenNotTheAd() {
        val api = startApi()
        val ads = MockWebServer()
        try {
            // The ad server's one answer points the ad's stream and picture at the local API
            // server, so the banner's image can load.
            val base = "http://localhost:${api.port()}"
            ads.enqueue(MockResponse().setBody(vast("$base/stream/ad", "$base/images/competition.png")))
            // Set before the activity is built, so the ad request reaches the mock server.
            System.setProperty("adman.server", ads.url("/vast").toString())
            MonteApp.instance().loadChannels(listOf(ApiChannel("main", "Main", null, null, 1)))
            bindAdService()
            val activity = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
            // Depth-first search of the view tree that returns the first AdImageView found, or
            // null when there is none.
            fun adImage(view: View): AdImageView? = view as? AdImageView
                ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { adImage(group.getChildAt(it)) } }
            // Blocks until the banner has a picture and fails after waitFor's 10 s default; only
            // then is the ad counted as ready.
            waitFor { adImage(activity.window.decorView)?.bitmap != null }
            shadowOf(Looper.getMainLooper()).idle()

            val tab = activity.requireViewById<View>(R.id.secondTab)
            // Window coordinates of the tab's top-left corner; at[1] is its top edge.
            val at = IntArray(2).also(tab::getLocationInWindow)
            // the banner shows above the tab bar
            val image = adImage(activity.window.decorView)!!
            val imageAt = IntArray(2).also(image::getLocationInWindow)
            // imageAt[1] + image.height is the banner's bottom edge, which may touch the tab's top
            // edge at[1] but not cross it.
            assertTrue(image.height > 0 && imageAt[1] + image.height <= at[1])
            // no higher than the banner's height
            assertTrue(image.height <= activity.resources.getDimensionPixelSize(R.dimen.ad_banner_height))
            // Down and up share one timestamp and one point, making a tap with no movement.
            val time = SystemClock.uptimeMillis()
            // the screens' own requests, such as permissions, are not the touch's
            shadowOf(activity).clearNextStartedActivities()
            // Sent through the decor view at the tab's centre, as a real touch would be, so a view
            // stacked over the tab gets the chance to take it first.
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action,
                    at[0] + tab.width / 2f, at[1] + tab.height / 2f, 0))
            }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(ProgramFragment::class.java, activity.supportFragmentManager.findFragmentById(R.id.container)!!::class.java)
            // The touch started no activity, and with ProgramFragment on top it reached the tab.
            assertNull(shadowOf(activity).nextStartedActivity)
        } finally {
            System.clearProperty("adman.server")
            clearApiSettings()
            ads.shutdown()
            api.stop()
        }
    }
}
