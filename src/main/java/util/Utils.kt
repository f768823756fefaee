package util

import android.app.Activity

object Utils {

    /**
     * Applies the given system UI flags to the activity's window (0 shows the bars as usual).
     */
    fun setupWindow(activity: Activity, flags: Int) {
        // Replaces the whole flag set rather than adding to it.
        activity.window.decorView.systemUiVisibility = flags
    }
}
