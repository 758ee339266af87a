/*
 * Small DOM helpers for the field layout: direct child elements by tag name and their text.
 */
package cn.dorvovan.protocol.iso8583.codec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

public class XmlUtil {

    public static Element[] getChildren(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(node.getNodeName())) {
                children.add((Element) node);
            }
        }
        return children.toArray(new Element[0]);
    }

    /**
     * Trimmed text of the first child with that name, or null when there is none.
     */
    public static String getChildText(Element parent, String name) {
        Element[] children = getChildren(parent, name);
        if (children.length == 0) {
            return null;
        }
        return children[0].getTextContent().trim();
    }
}
