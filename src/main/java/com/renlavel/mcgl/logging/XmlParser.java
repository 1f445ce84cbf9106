/*
 * Parses an XML stream once into a DOM Document in the constructor, then answers lookups by tag
 * name against it. Lookups search the whole document at any depth, in document order. getText
 * gives one trimmed text, and getElements flattens each match into a map.
 */
package com.renlavel.mcgl.logging;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser {

    private final Document document;

    public XmlParser(final InputStream stream, final String encoding) throws SAXException, IOException, ParserConfigurationException {
        InputSource source = new InputSource(stream);
        source.setEncoding(encoding);
        // A parse failure escapes the constructor as SAXException or IOException, so no instance
        // exists without a document.
        this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
    }

    /**
     * Text of the first element with the tag, or null when there is none.
     */
    public String getText(final String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        // getTextContent joins the text of all descendants, so text inside nested markup is
        // included before trimming.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * Per element: its child elements' text by tag name, and its attributes as a map under "attribute".
     */
    public List<Map<String, Object>> getElements(final String tag) {
        List<Map<String, Object>> elements = new ArrayList<Map<String, Object>>();
        NodeList nodes = document.getElementsByTagName(tag);

        for (int i = 0; i < nodes.getLength(); i++) {
            // The cast holds because getElementsByTagName returns only elements.
            Element element = (Element) nodes.item(i);
            Map<String, Object> map = new HashMap<String, Object>();
            Map<String, Object> attributes = new HashMap<String, Object>();

            NamedNodeMap attrs = element.getAttributes();
            for (int a = 0; a < attrs.getLength(); a++) {
                attributes.put(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
            }
            // A child element named attribute would replace this map, since child texts are put
            // afterwards under their own names.
            map.put("attribute", attributes);

            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    // Repeated child tags keep only the last one's text, and text or comment nodes
                    // between children are skipped.
                    map.put(child.getNodeName(), child.getTextContent().trim());
                }
            }
            elements.add(map);
        }

        return elements;
    }

}
