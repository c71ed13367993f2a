// Stand-in for the maker's ide-common library: XML helpers.
package org.zeroturnaround.common.xml;

import java.io.StringReader;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlUtil {
    private XmlUtil() {
    }

    /**
     * A token that stays the same while the document's meaning does: element names, sorted attributes and
     * trimmed non-empty text, in document order; comments and formatting are left out.
     */
    public static String convertXMLToTextToken(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setIgnoringComments(true);
            DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler());
            StringBuilder sb = new StringBuilder();
            append(db.parse(new InputSource(new StringReader(xml))).getDocumentElement(), sb);
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Not well-formed XML: " + e.getMessage(), e);
        }
    }

    private static void append(Node n, StringBuilder sb) {
        if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
            String t = n.getNodeValue().trim();
            if (!t.isEmpty()) {
                sb.append('"').append(t.replaceAll("\\s+", " ")).append('"');
            }
            return;
        }
        if (n.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }
        sb.append('<').append(n.getNodeName());
        TreeMap<String, String> attrs = new TreeMap<>();
        for (int i = 0; i < n.getAttributes().getLength(); i++) {
            Node a = n.getAttributes().item(i);
            attrs.put(a.getNodeName(), a.getNodeValue());
        }
        attrs.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(v).append('"'));
        sb.append('>');
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            append(c, sb);
        }
        sb.append("</").append(n.getNodeName()).append('>');
    }
}
