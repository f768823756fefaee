// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its event dispatcher.
package com.instreamatic.core;

import events.Event;
import events.EventBus;

/**
 * The ad manager's event bus; dispatch posts an event to its subscribers.
 */
public class EventDispatcher extends EventBus {

    public void dispatch(Event<?, ?> event) {
        post(event);
    }
}
