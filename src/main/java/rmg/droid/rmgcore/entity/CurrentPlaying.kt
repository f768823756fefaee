/*
 * Holds the song playing now and the play history; both are null until set.
 */
package rmg.droid.rmgcore.entity

data class CurrentPlaying(
    var Current: HistorySong? = null,
    var History: List<HistorySong>? = null
)
