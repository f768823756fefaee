/*
 * Pairs each slot of the voice ad screen with the view id that holds it in the app's layout.
 * AdmanVoiceScreen hands the map to the inflater.
 */
package app.adman

import ui.AdmanSlot
import rmg.droid.montecarlo.R

/**
 * ROOT and any other slot not put here have no entry.
 */
class AdmanViewIdMap : HashMap<AdmanSlot<*>, Int>() {
    init {
        put(AdmanSlot.BANNER, R.id.adman_banner)
        put(AdmanSlot.LEFT, R.id.adman_left)
        put(AdmanSlot.CLOSE, R.id.adman_close)
        put(AdmanSlot.MIC_ACTIVE, R.id.adman_mic_active)
        put(AdmanSlot.VOICE_PROGRESS, R.id.adman_voice_progress)
        put(AdmanSlot.RESPONSE_CONTAINER, R.id.adman_response_container)
        put(AdmanSlot.RESPONSE_POSITIVE, R.id.adman_response_positive)
        put(AdmanSlot.RESPONSE_NEGATIVE, R.id.adman_response_negative)
    }
}
