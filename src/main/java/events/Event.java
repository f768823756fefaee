package events;

/**
 * An event of kind T; getEventType names the EventType that delivers it to listeners of type L.
 */
public abstract class Event<T extends Enum<T>, L extends EventListener> {
    private final T type;

    public Event(T type) {
        this.type = type;
    }

    public T getType() {
        return type;
    }

    /**
     * Each subclass returns its shared static TYPE. EventBus.post uses this object to look up
     * subscribers.
     */
    public abstract EventType<T, ? extends Event<T, L>, L> getEventType();
}
