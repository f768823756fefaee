package events

/**
 * Posted on the EventBus when the player state or the current channel's data change.
 */
class PlayerStateEvent
