package rmg.droid.rmgcore.entity

/**
 * One song of a channel's data stream, as read by Gson; startTime is "yyyy-MM-dd HH:mm:ss".
 */
data class HistorySong(
    val startTime: String? = null,
    val song: String? = null,
    val artist: String? = null
)
