// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its dialog transition.
package com.instreamatic.vast.model;

/**
 * A transition for an action: next is the next step's id with the values to run on the way there.
 */
public class VASTDialogTransition {
    public final String action;
    public final VASTDialogStep next;

    public VASTDialogTransition(String action, VASTDialogStep next) {
        this.action = action;
        this.next = next;
    }
}
