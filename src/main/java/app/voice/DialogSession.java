/*
 * Tracks a position in the inline ad's dialog tree and maps recognized voice actions to response
 * values. nextResponse first tries the current step's transitions, moving the current and previous
 * step ids forward unless the transition repeats, and otherwise falls back to one-shot responses
 * from the "response" extension. getEndpoint, shouldContinue and playCurrentStep read the current
 * step, so they reflect whatever step the last nextResponse call chose.
 */
package app.voice;

import com.instreamatic.vast.model.VASTDialogStep;
import com.instreamatic.vast.model.VASTDialogTransition;
import com.instreamatic.vast.model.VASTInline;
import com.instreamatic.vast.model.VASTValues;

import vast.VastMediaSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

public class DialogSession {
    private String currentStepId;
    private String prevStepId;
    public VASTInline inline;
    /**
     * Endpoint of the last step that had one; later steps without their own endpoint reuse it.
     */
    private String lastEndpoint;
    /**
     * Consumed as they match: nextResponse removes each entry it returns.
     */
    private final List<VastResponse> responses;
    private boolean repeating;
    /**
     * Last action seen per previous step id; it detects two "unknown" results in a row.
     */
    private final Map<String, String> responseMap;

    public DialogSession(VASTInline inline, VastMediaSelector mediaSelector, List<VastResponse> responses) {

        this.inline = inline;
        this.responses = responses;

        // Starts at inline.dialog.id when inline.hasDialog() is true; otherwise it is null and findStep returns
        // null.
        this.currentStepId = inline != null && inline.hasDialog() ? this.inline.dialog.id : null;

        responseMap = new HashMap<>();

        prevStepId = currentStepId;
    }

    private VASTDialogStep findStep(String identifier) {
        if (inline != null && inline.hasDialog()) {
            return VASTDialogStep.findStep(inline.dialog, identifier);
        }
        return null;
    }

    /**
     * Returns null when there is no "response" extension. A parse error leaves an empty list.
     * Priorities 1, 5, 3 end up ordered 5, 3, 1.
     */
    public static List<VastResponse> getResponses(VASTInline inline) {
        List<VastResponse> responses = null;
        if (inline.extensions.containsKey("response")) {
            responses  = new ArrayList<>();
            try {
                responses = VastResponse.parseResponses(inline.extensions.get("response"));
            } catch (XPathExpressionException ignored) {
            }
            // Highest priority first
            Collections.sort(responses, new Comparator<VastResponse>() {
                @Override
                public int compare(VastResponse r1, VastResponse r2) {
                    return r2.values.priority - r1.values.priority;
                }
            });
        }
        return responses;
    }

    public void playCurrentStep() {
        com.instreamatic.vast.VASTTracker.trackStep(findStep(this.currentStepId));
    }

    public String getEndpoint() {
        if (inline == null) {
            return null;
        }
        String endpoint = null;
        VASTDialogStep step = findStep(this.currentStepId);
        if (step != null) {
            endpoint = step.endpoint;
            // A step without an endpoint inherits lastEndpoint, which then stays unchanged.
            endpoint = endpoint == null ? lastEndpoint : endpoint;
            lastEndpoint = endpoint;
        }
        // With no step endpoint at all, the ResponseUrl extension text is used when present.
        if (endpoint == null) {
            if (inline.extensions.containsKey("ResponseUrl")) {
                return inline.extensions.get("ResponseUrl").text;
            }
        }
        return endpoint;
    }

    /**
     * A transition of the current step wins; otherwise the first unused response whose values.key
     * equals the action is taken and removed, so it matches only once. Returns null if neither
     * matches.
     */
    public VASTValues nextResponse(String action) {

        repeating = false;

        if (action == null) {
            return null;
        }

        String prevAction = responseMap.get(this.prevStepId);

        // A second "unknown" from the same previous step rolls current back to that step and looks
        // up "unknown2" instead. For example, with prev S and map S to "unknown", another
        // "unknown" makes current S and searches "unknown2"; the map is not updated.
        if (action.equals("unknown") && action.equals(prevAction)) {
            this.currentStepId = this.prevStepId;
            action = "unknown2";
        } else {
            responseMap.put(this.prevStepId, action);
        }

        VASTDialogStep step = findStep(this.currentStepId);
        VASTDialogTransition transition = step == null ? null : step.findTransition(action);

        if (transition != null) {
            boolean isRepeat = transition.next.values.hasRepeat();
            // Repeating needs a previous step id; when it is set the step ids stay as they are, so
            // the same step answers the next action.
            repeating = isRepeat && this.prevStepId != null;
        }

        if (transition != null) {
            if (!repeating) {
                this.prevStepId = this.currentStepId;
                this.currentStepId = transition.next.id;
            }

            return transition.next.values;

        } else {

            if (responses != null) {
                for (VastResponse response : responses) {
                    // Because the list is sorted by priority, the highest-priority response whose
                    // key equals the action is the one taken.
                    if (response.values.key.equals(action)) {
                        responses.remove(response);

                        return response.values;
                    }
                }
            }

            return null;
        }
    }

    /**
     * True when response.hasRepeat() holds; otherwise the current step's keepsListening() decides.
     */
    public boolean shouldContinue(VASTValues response) {
        boolean isContinue = response.hasRepeat();

        if (!isContinue) {
            VASTDialogStep step = findStep(this.currentStepId);
            if (step != null) {
                isContinue = step.keepsListening();
            }
        }

        return isContinue;
    }
}
