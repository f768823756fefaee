package res

import rmg.droid.montecarlo.R

/**
 * The layout that the core's Toolbar inflates.
 */
object ToolbarLayout {
    val toolbar = R.layout.toolbar
}
