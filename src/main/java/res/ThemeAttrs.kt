package res

import rmg.droid.montecarlo.R

/**
 * Colour resources of the app's theme that the image code draws with.
 */
object ThemeAttrs {
    @JvmField
    val colorBorder = R.color.colorBorder
}
