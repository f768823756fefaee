package rmg.droid.rmgcore.entity

/**
 * A default track is the channel's own label shown while the data stream names no song.
 */
data class Track(
    val artist: String,
    val title: String,
    val isDefault: Boolean = false
)
