package res

import rmg.droid.montecarlo.R

/**
 * Notification action icons, used where the media preferences set none.
 */
object PlaybackIcons {
    val play = R.drawable.ic_notification_play
    val pause = R.drawable.ic_notification_pause
    val close = R.drawable.ic_notification_close
}
