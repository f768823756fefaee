// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST parser.
package com.instreamatic.vast;

import com.instreamatic.vast.model.VASTAd;
import com.instreamatic.vast.model.VASTCompanion;
import com.instreamatic.vast.model.VASTDialogStep;
import com.instreamatic.vast.model.VASTDialogTransition;
import com.instreamatic.vast.model.VASTInline;
import com.instreamatic.vast.model.VASTMedia;
import com.instreamatic.vast.model.VASTTrackingEvent;
import com.instreamatic.vast.model.VASTValues;
import com.instreamatic.vast.model.VASTVideoClicks;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * Reads VAST 3 documents: Ad/InLine with Impression, Error, Linear (skipoffset, TrackingEvents,
 * VideoClicks, MediaFiles), CompanionAds and Extensions by type. The dialog is the Extension of
 * type "dialog": Dialog[@start]/Step[@id, @endpoint, @continue] holding Value entries and
 * Transition[@action, @step] entries that hold Value entries. A Value has a type attribute: "media"
 * holds MediaFile nodes, "tracking_events" Tracking nodes, "calendar" keeps its attributes, the
 * others (phone, "phone+text", link, audio, repeat, skip) their text.
 */
public class VASTParser {

    public static List<VASTAd> parse(byte[] data) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Node root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
        XPath xpath = XPathFactory.newInstance().newXPath();
        List<VASTAd> ads = new ArrayList<>();
        for (Node ad : nodes(xpath, "Ad", root)) {
            String id = attr(ad, "id");
            Node inline = (Node) xpath.evaluate("InLine", ad, XPathConstants.NODE);
            ads.add(inline == null ? new VASTAd(id) : inline(xpath, inline, id));
        }
        return ads;
    }

    private static VASTInline inline(XPath xpath, Node node, String id) throws XPathExpressionException {
        VASTInline inline = new VASTInline(id);
        for (Node n : nodes(xpath, "Impression", node)) inline.impressions.add(text(n));
        for (Node n : nodes(xpath, "Error", node)) inline.errors.add(text(n));
        inline.trackingEvents.addAll(tracking(xpath, ".//Linear/TrackingEvents/Tracking", node));
        List<String> clickTracking = new ArrayList<>();
        for (Node n : nodes(xpath, ".//Linear/VideoClicks/ClickTracking", node)) clickTracking.add(text(n));
        Node clickThrough = (Node) xpath.evaluate(".//Linear/VideoClicks/ClickThrough", node, XPathConstants.NODE);
        inline.videoClicks = new VASTVideoClicks(clickTracking, clickThrough == null ? null : text(clickThrough));
        inline.medias.addAll(media(xpath, ".//Linear/MediaFiles/MediaFile", node));
        Node linear = (Node) xpath.evaluate(".//Linear", node, XPathConstants.NODE);
        if (linear != null && attr(linear, "skipoffset") != null) inline.skipOffset = seconds(attr(linear, "skipoffset"));
        for (Node n : nodes(xpath, ".//CompanionAds/Companion", node)) {
            Node image = (Node) xpath.evaluate("StaticResource", n, XPathConstants.NODE);
            String click = xpath.evaluate("CompanionClickThrough", n).trim();
            inline.companions.add(new VASTCompanion(image == null ? null : text(image), image == null ? null : attr(image, "creativeType"),
                    number(attr(n, "width")), number(attr(n, "height")), click.isEmpty() ? null : click));
        }
        for (Node n : nodes(xpath, "Extensions/Extension", node)) inline.extensions.put(attr(n, "type"), new VASTExtension(n));
        Node dialog = (Node) xpath.evaluate("Extensions/Extension[@type='dialog']/Dialog", node, XPathConstants.NODE);
        if (dialog != null) inline.dialog = dialog(xpath, dialog);
        return inline;
    }

    private static VASTDialogStep dialog(XPath xpath, Node dialog) throws XPathExpressionException {
        Map<String, VASTDialogStep> steps = new HashMap<>();
        for (Node n : nodes(xpath, "Step", dialog)) {
            String id = attr(n, "id");
            VASTDialogStep step = new VASTDialogStep(id, values(xpath, n, id, id), attr(n, "endpoint"), "true".equals(attr(n, "continue")), steps);
            for (Node t : nodes(xpath, "Transition", n)) {
                String action = attr(t, "action");
                step.transitions.add(new VASTDialogTransition(action, new VASTDialogStep(attr(t, "step"), values(xpath, t, action, action), null, false, steps)));
            }
            steps.put(id, step);
        }
        return steps.get(attr(dialog, "start"));
    }

    private static VASTValues values(XPath xpath, Node node, String action, String key) throws XPathExpressionException {
        List<VASTValues.Value> values = parseValues(xpath, node);
        return new VASTValues(action, key, values.toArray(new VASTValues.Value[0]), 0);
    }

    /** The Value entries under the node, in order. */
    public static List<VASTValues.Value> parseValues(XPath xpath, Node node) throws XPathExpressionException {
        List<VASTValues.Value> values = new ArrayList<>();
        for (Node n : nodes(xpath, "Value", node)) {
            String type = attr(n, "type");
            if (type.equals("media")) {
                values.add(new VASTValues.MediaValue(type, media(xpath, "MediaFile", n)));
            } else if (type.equals("tracking_events")) {
                values.add(new VASTValues.TrackingValue(type, tracking(xpath, "Tracking", n)));
            } else if (type.equals("calendar")) {
                Map<String, String> event = new HashMap<>();
                for (int i = 0; i < n.getAttributes().getLength(); i++) {
                    event.put(n.getAttributes().item(i).getNodeName(), n.getAttributes().item(i).getNodeValue());
                }
                values.add(new VASTValues.CalendarValue(type, event));
            } else {
                values.add(new VASTValues.TextValue(type, text(n)));
            }
        }
        return values;
    }

    private static List<VASTMedia> media(XPath xpath, String expression, Node node) throws XPathExpressionException {
        List<VASTMedia> media = new ArrayList<>();
        for (Node n : nodes(xpath, expression, node)) {
            media.add(new VASTMedia(text(n), attr(n, "type"), number(attr(n, "bitrate")), attr(n, "id")));
        }
        return media;
    }

    private static List<VASTTrackingEvent> tracking(XPath xpath, String expression, Node node) throws XPathExpressionException {
        List<VASTTrackingEvent> events = new ArrayList<>();
        for (Node n : nodes(xpath, expression, node)) {
            String offset = attr(n, "offset");
            events.add(new VASTTrackingEvent(attr(n, "event"), text(n), offset == null ? -1 : seconds(offset)));
        }
        return events;
    }

    private static List<Node> nodes(XPath xpath, String expression, Node node) throws XPathExpressionException {
        NodeList list = (NodeList) xpath.evaluate(expression, node, XPathConstants.NODESET);
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) nodes.add(list.item(i));
        return nodes;
    }

    private static String attr(Node node, String name) {
        return ((Element) node).hasAttribute(name) ? ((Element) node).getAttribute(name) : null;
    }

    private static String text(Node node) {
        return node.getTextContent().trim();
    }

    private static int number(String value) {
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    /** "HH:MM:SS" or "HH:MM:SS.mmm" in whole seconds. */
    private static int seconds(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + (int) Double.parseDouble(parts[2]);
    }
}
