package events;

/**
 * Names a family of events and hands each one to a listener of that family.
 */
public abstract class EventType<T extends Enum<T>, E extends Event<T, L>, L extends EventListener> {
    private final String name;

    public EventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * EventBus calls this once per subscriber, and each family forwards to its listener's own
     * callback.
     */
    public abstract void dispatch(E event, L listener);
}
