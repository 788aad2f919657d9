package com.garralin.adf.gis.basic.util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the platform's XML helpers. A path is a "/"-separated chain of child element names
 * below the given node (e.g. "ImgInfos/ImgInfo"); names are compared without namespace prefix.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    /**
     * All elements at the end of the path, in document order; empty (never null) when none.
     */
    public static NodeList findNodeList(Node parent, String path) {
        List<Node> current = new ArrayList<>();
        if (parent != null) {
            current.add(parent);
        }
        for (String name : path == null ? new String[0] : path.split("/")) {
            if (name.isEmpty() || ".".equals(name)) {
                continue;
            }
            List<Node> next = new ArrayList<>();
            for (Node node : current) {
                NodeList children = node.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);
                    if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(child))) {
                        next.add(child);
                    }
                }
            }
            current = next;
        }
        return new ListNodeList(current);
    }

    /**
     * The first element at the end of the path, or null.
     */
    public static Node findfirstNode(Node parent, String path) {
        NodeList nodes = findNodeList(parent, path);
        return nodes.getLength() == 0 ? null : nodes.item(0);
    }

    /**
     * The trimmed text of the first element at the end of the path, or null.
     */
    public static String findfirstNodeStringValue(Node parent, String path) {
        Node node = findfirstNode(parent, path);
        return node == null || node.getTextContent() == null ? null : node.getTextContent().trim();
    }

    private static String localName(Node node) {
        String name = node.getNodeName();
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static class ListNodeList implements NodeList {
        private final List<Node> nodes;

        ListNodeList(List<Node> nodes) {
            this.nodes = nodes;
        }

        @Override
        public Node item(int index) {
            return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
        }

        @Override
        public int getLength() {
            return nodes.size();
        }
    }
}
