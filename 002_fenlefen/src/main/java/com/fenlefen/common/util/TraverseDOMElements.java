package com.fenlefen.common.util;

import com.fenlefen.common.FenlefenException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Finds elements in a DOM by walking it in document order.
 */
public class TraverseDOMElements {

    /**
     * Finds the first element, in document order, with the given namespace
     * and local name.
     *
     * @param dom the document to search
     * @param namespace the namespace URI of the element, null for none
     * @param localName the local name of the element
     * @return the element, or null if the document has none
     * @throws FenlefenException if there is no document to search
     */
    public static Node traverseDocument(Document dom, String namespace, String localName)
            throws FenlefenException {
        if (dom == null) {
            throw new FenlefenException("No document to search for element " + localName);
        }
        // Other threads synchronizing on the same document cannot change it during the walk.
        synchronized (dom) {
            // A document without a root element gives null.
            return find(dom.getDocumentElement(), namespace, localName);
        }
    }

    /**
     * Pre-order walk: a node, then its subtree, then its next sibling; recursion depth equals tree
     * depth.
     */
    private static Node find(Node node, String namespace, String localName) {
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE && matches(node, namespace, localName)) {
                return node;
            }
            Node found = find(node.getFirstChild(), namespace, localName);
            if (found != null) {
                return found;
            }
            node = node.getNextSibling();
        }
        return null;
    }

    private static boolean matches(Node node, String namespace, String localName) {
        String name = node.getLocalName();
        // getLocalName is null for nodes created without namespace support.
        if (name == null) {
            // a document built without namespaces
            name = node.getNodeName();
            // The prefix is dropped, so "wsse:Security" matches "Security".
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
        }
        if (!localName.equals(name)) {
            return false;
        }
        String uri = node.getNamespaceURI();
        // A null namespace matches only elements without a namespace URI.
        return namespace == null ? uri == null : namespace.equals(uri);
    }
}
