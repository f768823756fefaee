package app.fenvelia

import ui.FenveliaSlot
import rmg.droid.montecarlo.R

/**
 * All eight slots are registered at construction, so every screen using this map sees the same
 * slot-to-id binding.
 */
class FenveliaViewIdMap : HashMap<FenveliaSlot<*>, Int>() {
    init {
        put(FenveliaSlot.BANNER, R.id.fenvelia_banner)
        put(FenveliaSlot.LEFT, R.id.fenvelia_left)
        put(FenveliaSlot.CLOSE, R.id.fenvelia_close)
        put(FenveliaSlot.MIC_ACTIVE, R.id.fenvelia_mic_active)
        put(FenveliaSlot.VOICE_PROGRESS, R.id.fenvelia_voice_progress)
        put(FenveliaSlot.RESPONSE_CONTAINER, R.id.fenvelia_response_container)
        put(FenveliaSlot.RESPONSE_POSITIVE, R.id.fenvelia_response_positive)
        put(FenveliaSlot.RESPONSE_NEGATIVE, R.id.fenvelia_response_negative)
    }
}
