/*
 * Pairs a cover image URL with a track duration in milliseconds, which resolvers return.
 */
package media.cover

data class TrackInfo(val coverUrl: String, val trackDuration: Int)
