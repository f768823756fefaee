package rmg.droid.montecarlo.network.entity

/**
 * A channel of the API's list. Gson fills the fields by name; a field the answer lacks stays null,
 * and MonteApp then takes the channel's resource entry instead.
 */
data class ApiChannel(
    val id: String?,
    val name: String?,
    val url: String?,
    val api_url: String?,
    val order: Int?
)
