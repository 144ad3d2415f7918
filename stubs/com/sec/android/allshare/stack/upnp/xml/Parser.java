/*
 * Stand-in for the UPnP stack library's XML parser (outside code that this project calls); written
 * from the project's call sites. Builds a Node tree with the JDK's SAX parser, namespace-unaware;
 * whitespace-only text between child elements is dropped.
 */
package com.sec.android.allshare.stack.upnp.xml;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayDeque;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class Parser {

    public Node parse(InputStream in) throws ParserException {
        return parse(new InputSource(in));
    }

    public Node parse(String xml) throws ParserException {
        return parse(new InputSource(new StringReader(xml)));
    }

    private Node parse(InputSource source) throws ParserException {
        final ArrayDeque<Node> stack = new ArrayDeque<Node>();
        final ArrayDeque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
        final Node[] root = new Node[1];

        DefaultHandler handler = new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attrs) {
                Node n = new Node(qName);
                for (int i = 0; i < attrs.getLength(); i++) {
                    n.addAttribute(new Attribute(attrs.getQName(i), attrs.getValue(i)));
                }
                if (stack.isEmpty()) {
                    root[0] = n;
                } else {
                    stack.peek().addNode(n);
                }
                stack.push(n);
                texts.push(new StringBuilder());
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                if (!texts.isEmpty()) {
                    texts.peek().append(ch, start, length);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                Node n = stack.pop();
                String text = texts.pop().toString();
                // An element with children keeps only non-blank text (layout whitespace dropped).
                if (n.getNNodes() > 0 && text.trim().isEmpty()) {
                    text = "";
                }
                n.setValue(text);
            }
        };

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.newSAXParser().parse(source, handler);
        } catch (Exception e) {
            throw new ParserException(e);
        }
        return root[0];
    }
}
