package share

import android.content.Intent
import base.BaseFragment
import rmg.droid.montecarlo.R

object ShareHelper {

    /** Offers the current track ("artist - title") to the apps that take shared text. */
    fun share(fragment: BaseFragment) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "${fragment.player.artist} - ${fragment.player.title}")
        // The chooser always asks which app to use and is titled with the share label.
        fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.label_share)))
    }
}
