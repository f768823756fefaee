/*
 * Event that carries an activity's resume or stop to lifecycle listeners on an event bus. TYPE
 * routes every instance to onLifecycleEvent, and listeners tell the two transitions apart by
 * getType.
 */
package events;

import android.content.Context;

/**
 * An activity was resumed or stopped; getContext is that activity.
 */
public class LifecycleEvent extends Event<LifecycleEvent.LifecycleEventType, LifecycleEvent.LifecycleListener> {
    /**
     * Single shared key that listeners subscribe under.
     */
    public static final EventType<LifecycleEventType, LifecycleEvent, LifecycleListener> TYPE = new EventType<LifecycleEventType, LifecycleEvent, LifecycleListener>("lifecycle") {
        @Override
        public void dispatch(LifecycleEvent event, LifecycleListener listener) {
            listener.onLifecycleEvent(event);
        }
    };

    /**
     * The activity that changed state, so listeners can act on that context.
     */
    private final Context context;

    public LifecycleEvent(LifecycleEventType type, Context context) {
        super(type);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public EventType<LifecycleEventType, LifecycleEvent, LifecycleListener> getEventType() {
        return TYPE;
    }

    /**
     * Only these two transitions are ever reported.
     */
    public enum LifecycleEventType {
        ON_RESUMED,
        ON_STOPPED
    }

    public interface LifecycleListener extends EventListener {
        void onLifecycleEvent(LifecycleEvent event);
    }
}
