package res

import rmg.droid.montecarlo.R

/**
 * Strings that the player notification reads.
 */
object AppStrings {
    val mediaSubtitle = R.string.media_subtitle
}
