// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its dialog transition.
package com.instreamatic.vast.model;

/**
 * A transition for action b: d is the next step's id with the values to run on the way there.
 */
public class VASTDialogTransition {
    public final String b;
    public final VASTDialogStep d;

    public VASTDialogTransition(String action, VASTDialogStep next) {
        this.b = action;
        this.d = next;
    }
}
