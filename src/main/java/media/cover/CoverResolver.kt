/*
 * Interface for looking up TrackInfo for a Track; null means no info was found.
 */
package media.cover

import rmg.droid.rmgcore.entity.Track

interface CoverResolver {
    fun lookup(track: Track): TrackInfo?
}
