// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST extension.
package com.instreamatic.vast;

import org.w3c.dom.Node;

/**
 * An Extension of an ad: text is its text, node its node.
 */
public class VASTExtension {
    public final String text;
    public final Node node;

    public VASTExtension(Node node) {
        this.text = node.getTextContent();
        this.node = node;
    }
}
