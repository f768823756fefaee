/*
 * Builds VastResponse entries from the Responses/Response nodes of a VAST extension. Each entry
 * wraps a VASTValues that holds the node's action, its type (used as the matching key), its parsed
 * values and its priority; DialogSession matches the key against recognized actions.
 */
package app.voice;

import com.instreamatic.vast.VASTExtension;
import com.instreamatic.vast.model.VASTValues;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xml.NodeListIterable;

public class VastResponse {
    /**
     * Package-private so DialogSession can read its key and priority.
     */
    VASTValues values;

    public VastResponse(VASTValues values) {
        this.values = values;
    }

    public VastResponse(String action, String key, VASTValues.Value[] values, int priority) {
        this(new VASTValues(action, key, values, priority));
    }

    public static List<VastResponse> parseResponses(VASTExtension extension) throws XPathExpressionException {
        // A null extension yields null, not an empty list.
        if (extension == null) {
            return null;
        }

        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();

        NodeList nodeList = (NodeList) xpath.evaluate("Responses/Response", extension.node, XPathConstants.NODESET);

        List<VastResponse> responses = new ArrayList<>();

        for (Node responseNode : new NodeListIterable(nodeList)) {
            // The action and type attributes must be present; a missing one makes getNamedItem
            // return null, and the following call then throws NullPointerException.
            String action = responseNode.getAttributes().getNamedItem("action").getNodeValue();
            String type = responseNode.getAttributes().getNamedItem("type").getNodeValue();
            Node priorityNode = responseNode.getAttributes().getNamedItem("priority");
            String priorityStr = priorityNode != null ? priorityNode.getNodeValue() : null;

            // Priority defaults to 0 when the attribute is absent; a non-numeric value throws
            // NumberFormatException.
            int priority = 0;
            if (priorityStr != null) {
                priority = Integer.parseInt(priorityStr);
            }

            List<VASTValues.Value> values = com.instreamatic.vast.VASTParser.parseValues(xpath, responseNode);
            // The type attribute becomes the key that DialogSession.nextResponse compares with the
            // action.
            responses.add(new VastResponse(action, type, values.toArray(new VASTValues.Value[values.size()]), priority));
        }

        return responses;
    }
}
