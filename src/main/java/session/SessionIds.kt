package session

/**
 * Names of the player's media session.
 */
object SessionIds {
    /**
     * Tag that the player's media session is created with.
     */
    const val mediaSessionTag = "RadioMediaSession"
}
