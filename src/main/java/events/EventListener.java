package events;

/**
 * Marker for the listeners that an EventType delivers its events to.
 */
public interface EventListener {
}
