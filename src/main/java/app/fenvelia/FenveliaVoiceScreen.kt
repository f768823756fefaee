package app.fenvelia

import ui.FenveliaSlot
import ui.FenveliaView
import app.ads.InflatedViewRegistry
import adscreen.BaseAdmanScreen
import android.app.Activity
import rmg.droid.montecarlo.R

class FenveliaVoiceScreen : BaseAdmanScreen() {
    /**
     * Maps each ad slot to the view id in the voice layout that the inflated view binds to it.
     */
    private val viewIds: Map<FenveliaSlot<*>, Int> = FenveliaViewIdMap()

    override fun createView(activity: Activity): FenveliaView =
        InflatedViewRegistry.inflate(activity, R.layout.fenvelia_voice_custom, viewIds)
}
