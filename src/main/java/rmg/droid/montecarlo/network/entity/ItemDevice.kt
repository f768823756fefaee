package rmg.droid.montecarlo.network.entity

/**
 * The id the server gives a device on its first start.
 */
data class ItemDevice(
    val id: String
)
