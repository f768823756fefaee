/*
 * Bundles integer settings with a corner style for covers. The three icons may be null,
 * channelBlockPlaceholders falls back to whatever channelCoverPlaceholders holds,
 * channelProgramIds defaults to 0, and coverTransform defaults to CornerStyle.none.
 */
package media.prefs

import rmg.droid.rmgcore.ui.custom.CornerStyle

data class MediaPreferences(
    val iconPlay: Int? = null,
    val iconPause: Int? = null,
    val iconOff: Int? = null,
    val iconNotification: Int,
    val viewPagerMargin: Int,
    val viewPagerPageMargin: Int,
    val channelLabels: Int,
    val channelMediaStreams: Int,
    val channelDataStreams: Int,
    val channelJingleLabels: Int,
    val labelYouAreListen: Int,
    val channelCoverPlaceholders: Int,
    val channelBlockPlaceholders: Int = channelCoverPlaceholders,
    val channelGoNetwork: Int,
    val channelProgramIds: Int = 0,
    val coverTransform: CornerStyle = CornerStyle.none
)
