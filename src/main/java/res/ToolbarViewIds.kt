package res

import rmg.droid.montecarlo.R

/**
 * The views of the toolbar layout that the core's Toolbar looks up.
 */
object ToolbarViewIds {
    val tvBack = R.id.tvBack
    val ivCollapse = R.id.ivCollapse
    val ivMenu = R.id.ivMenu
    val ivLogo = R.id.ivLogo
}
