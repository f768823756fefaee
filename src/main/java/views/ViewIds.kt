package views

import rmg.droid.montecarlo.R

/**
 * View ids that the list adapters look up in their row layouts.
 */
object ViewIds {
    val sliderImage = R.id.sliderImage
    val sliderPrevious = R.id.sliderPrevious
    val sliderNext = R.id.sliderNext
    val programTitle = R.id.programTitle
    val programSelected = R.id.programSelected
    val programImage = R.id.programImage
    val programBody = R.id.programBody
}
