package media.cover

import android.content.Context
import android.os.Handler
import java.util.concurrent.Executors
import rmg.droid.rmgcore.entity.Track

/**
 * Finds track covers through [CoverResolver] off the main thread and remembers each track's answer.
 */
class CoversManager(context: Context) {
    private val resolver: CoverResolver = ITunesCoverResolver
    private val main = Handler(context.mainLooper)
    /**
     * A single daemon thread runs the lookups one after another, and it does not keep the process
     * alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "covers").apply { isDaemon = true } }
    // Read and written on the executor's one thread only.
    private val coverUrls = HashMap<Track, String?>()
    private var timestamp: Long = 0

    /** Time of the last cover answer, in milliseconds. */
    fun getTimestamp(): Long = timestamp

    /** Gives [callback], on the main thread, the cover URL of [track], or null when none is known. */
    fun findCover(track: Track, callback: (String?) -> Unit) {
        executor.execute {
            // An empty URL counts as none. getOrPut stores a null answer but treats it as absent,
            // so a track without a cover is looked up again on every call.
            val url = coverUrls.getOrPut(track) { resolver.lookup(track)?.coverUrl?.ifEmpty { null } }
            main.post {
                // This is set on the main thread just before the callback runs.
                timestamp = System.currentTimeMillis()
                callback(url)
            }
        }
    }
}
