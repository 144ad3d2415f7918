/*
 * Stand-in for the UPnP stack library's XML element (outside code that this project calls);
 * written from the project's call sites. The name is the element name as written in the document
 * (prefix included, the parser is namespace-unaware); the value is the element's own text.
 */
package com.sec.android.allshare.stack.upnp.xml;

import java.util.ArrayList;

public class Node {
    private final String mName;
    private String mValue = "";
    private final ArrayList<Node> mNodes = new ArrayList<Node>();
    private final ArrayList<Attribute> mAttributes = new ArrayList<Attribute>();

    Node(String name) {
        mName = name;
    }

    void addNode(Node n) {
        mNodes.add(n);
    }

    void addAttribute(Attribute a) {
        mAttributes.add(a);
    }

    void setValue(String value) {
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    /** Own text of the element; "" when it has none. */
    public String getValue() {
        return mValue;
    }

    public int getNNodes() {
        return mNodes.size();
    }

    public Node getNode(int index) {
        return mNodes.get(index);
    }

    /** First child element with that name, or null. */
    public Node getNode(String name) {
        for (Node n : mNodes) {
            if (n.mName.equals(name)) {
                return n;
            }
        }
        return null;
    }

    public Attribute getAttribute(String name) {
        for (Attribute a : mAttributes) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }

    /** Value of the attribute; "" when it is absent. */
    public String getAttributeValue(String name) {
        Attribute a = getAttribute(name);
        return a == null ? "" : a.getValue();
    }
}
