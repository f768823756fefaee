/*
 * An ad screen that inflates the custom voice layout, whatever the orientation, and binds its
 * slots through the id map.
 */
package app.adman

import ui.AdmanSlot
import ui.AdmanView
import app.ads.InflatedViewRegistry
import adscreen.BaseAdmanScreen
import android.app.Activity
import rmg.droid.montecarlo.R

class AdmanVoiceScreen : BaseAdmanScreen() {
    /**
     * Built once per screen and reused by every createView.
     */
    private val viewIds: Map<AdmanSlot<*>, Int> = AdmanViewIdMap()

    override fun createView(activity: Activity): AdmanView =
        InflatedViewRegistry.inflate(activity, R.layout.adman_voice_custom, viewIds)
}
