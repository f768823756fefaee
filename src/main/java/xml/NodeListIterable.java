/*
 * Wraps a DOM NodeList so a for-each loop can walk it. Each iterator keeps its own index, returns
 * item(index) and advances by one.
 */
package xml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Lets a for-each loop walk a DOM NodeList in document order.
 */
public class NodeListIterable implements Iterable<Node> {
    private final NodeList nodes;

    public NodeListIterable(NodeList nodes) {
        this.nodes = nodes;
    }

    @Override
    public Iterator<Node> iterator() {
        return new Iterator<Node>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                // A null list walks as empty. The length is read again on every check.
                return nodes != null && index < nodes.getLength();
            }

            @Override
            public Node next() {
                // Past the end this throws, where item would give null for an index out of range.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return nodes.item(index++);
            }
        };
    }
}
