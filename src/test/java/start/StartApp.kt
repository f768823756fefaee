/*
 * Runs the whole app by hand: the local API server comes up, and the app's station, ad and proxy
 * settings point at it. The splash's permission is granted, the run waits for the splash to
 * finish, and MusicActivity is built from the intent it started. For each of the four tabs it
 * clicks, lets the looper run and then records the screen. run drives the main looper for a set
 * time, texts collects the visible labels, and show joins both for one screen.
 */
package start

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rmg.droid.montecarlo.R
import rmg.droid.montecarlo.ui.activity.MusicActivity
import rmg.droid.montecarlo.ui.activity.SplashActivity
import rmg.droid.montecarlo.ui.activity.bindAdService
import rmg.droid.montecarlo.ui.activity.startApi
import java.io.File
import java.time.Duration

/**
 * The start command (README): the API stand-in, then the app from SplashActivity in Robolectric;
 * prints what each screen shows and saves it as target/start/NAME.png. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    /**
     * Unlike waitFor it does not fail when time runs out, and with the default condition it runs
     * for the full time.
     */
    private fun run(millis: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (!until() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // Each 20 ms of real time advances the simulated clock by 50 ms, so animations and
            // delayed posts run ahead of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view and everything under it add no text.
        view.visibility != View.VISIBLE -> emptyList()
        // Of the screens stacked in the container, the top one.
        view.id == R.id.container -> texts((view as ViewGroup).getChildAt(view.childCount - 1))
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // Selected views are marked with "*", so a selected label " Radio " prints as "*Radio".
        view is TextView && view.text.isNotBlank() -> listOf((if (view.isSelected) "*" else "") + view.text.toString().trim())
        else -> emptyList()
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        println("[$name] " + texts(root).joinToString(" | "))
        // Sized to the decor view, whose size follows from the w360dp-h640dp qualifiers.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // A first frame starts the pictures' cross-fades (they time from their first draw); the saved one shows them done.
        root.draw(Canvas(bitmap))
        // One second of looper time passes between the two draws.
        run(1000)
        root.draw(Canvas(bitmap))
        // mkdirs creates target/start on the first screen saved.
        val file = File("target/start/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[$name] saved ${file.path}")
    }

    @Test
    fun start() {
        val api = startApi()
        val base = "http://localhost:${api.port()}"
        System.setProperty("station.url", base)
        System.setProperty("adman.server", "$base/vast")
        // HTTP requests that follow the JVM proxy settings now go to the local API server too.
        System.setProperty("http.proxyHost", "localhost")
        System.setProperty("http.proxyPort", api.port().toString())
        println("API stand-in on $base/api/")
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            println("[splash] asks for ${shadowOf(splash).lastRequestedPermission.requestedPermissions.joinToString()}")
            // Grants the permission directly, with the same request code that StartTest uses.
            splash.onRequestPermissionsResult(212, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
            // Allows up to 10 s for the splash to load channels and finish.
            run(10000) { splash.isFinishing }
            show("splash", splash)

            bindAdService()
            // Built from the intent that the splash started, as the system would.
            val music = Robolectric.buildActivity(MusicActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            val tabs = listOf("radio" to R.id.firstTab, "program" to R.id.secondTab, "library" to R.id.thirdTab,
                "competition" to R.id.fourthTab)
            for ((name, tab) in tabs) {
                // Radio is the screen MusicActivity opens on, so it needs no click.
                if (name != "radio") music.requireViewById<View>(tab).performClick()
                run(2000)
                show(name, music)
            }
        } finally {
            api.stop()
        }
    }
}
