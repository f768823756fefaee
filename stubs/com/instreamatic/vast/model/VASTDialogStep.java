// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its dialog step.
package com.instreamatic.vast.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A step of a voice dialog: its id, values and response endpoint (or null); steps of one
 * dialog share the map of all its steps by id.
 */
public class VASTDialogStep {
    public final String id;
    public final VASTValues values;
    public final String endpoint;
    private final boolean keepListening;
    private final Map<String, VASTDialogStep> steps;
    public final List<VASTDialogTransition> transitions = new ArrayList<>();

    public VASTDialogStep(String id, VASTValues values, String endpoint, boolean keepListening, Map<String, VASTDialogStep> steps) {
        this.id = id;
        this.values = values;
        this.endpoint = endpoint;
        this.keepListening = keepListening;
        this.steps = steps;
    }

    /** The step with the given id in the dialog of the given step. */
    public static VASTDialogStep findStep(VASTDialogStep dialog, String id) {
        return dialog == null || id == null ? null : dialog.steps.get(id);
    }

    /** The transition for the action, or null. */
    public VASTDialogTransition findTransition(String action) {
        for (VASTDialogTransition transition : transitions) {
            if (transition.action.equals(action)) {
                return transition;
            }
        }
        return null;
    }

    /** The dialog goes on listening after this step. */
    public boolean keepsListening() {
        return keepListening;
    }
}
