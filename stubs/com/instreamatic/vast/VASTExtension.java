// Stand-in for the voice-ad SDK (com.instreamatic, not served by any registry): its VAST extension.
package com.instreamatic.vast;

import org.w3c.dom.Node;

/**
 * An Extension of an ad: c is its text, d its node.
 */
public class VASTExtension {
    public final String c;
    public final Node d;

    public VASTExtension(Node node) {
        this.c = node.getTextContent();
        this.d = node;
    }
}
