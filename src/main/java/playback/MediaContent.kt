package playback

/**
 * What the player can play.
 */
interface MediaContent {
    /**
     * Each playable item carries its stream address plus the title and artist to show.
     */
    interface MediaItem {
        val streamUrl: String
        val title: String
        val artist: String
    }
}
