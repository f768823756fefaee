/*
 * Keeps, per event type, a list of listeners sorted by priority and calls them synchronously on
 * the posting thread. Subscribing and snapshotting share one lock, and dispatch runs outside it.
 * No unsubscribe exists, so subscriptions last as long as the bus.
 */
package events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers each posted event to the listeners subscribed to its type, higher priority first and,
 * at equal priority, in subscription order. Posting may happen on any thread.
 */
public class EventBus {
    private final Map<EventType<?, ?, ?>, List<Subscription>> subscriptions = new HashMap<>();

    /**
     * Synchronized with post's snapshot, so a list is never read while it is being reordered.
     */
    public synchronized <L extends EventListener> void subscribe(EventType<?, ?, L> type, L listener, int priority) {
        List<Subscription> list = subscriptions.get(type);
        if (list == null) {
            list = new ArrayList<>();
            subscriptions.put(type, list);
        }
        int index = 0;
        // Skips every entry of equal or higher priority. With priorities [5, 0, 0], a new 0 goes
        // to index 3 and a new 5 to index 1. The same listener subscribed twice receives each
        // event twice.
        while (index < list.size() && list.get(index).priority >= priority) {
            index++;
        }
        list.add(index, new Subscription(listener, priority));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void post(Event<?, ?> event) {
        EventType type = event.getEventType();
        List<Subscription> list;
        synchronized (this) {
            List<Subscription> subscribed = subscriptions.get(type);
            // Copied under the lock, so listeners that subscribe during delivery miss this event
            // but get later ones.
            list = subscribed == null ? new ArrayList<Subscription>() : new ArrayList<>(subscribed);
        }
        // A listener that throws stops delivery to the rest, and the exception reaches the poster.
        for (Subscription subscription : list) {
            type.dispatch(event, subscription.listener);
        }
    }

    private static class Subscription {
        final EventListener listener;
        final int priority;

        Subscription(EventListener listener, int priority) {
            this.listener = listener;
            this.priority = priority;
        }
    }
}
