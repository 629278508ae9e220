/*
 * Parses an XML byte body into a DOM held in the document field and answers lookups on it for the
 * CTKIP, token-file and generic lookup interfaces. parse must succeed first: getValue,
 * getAttribute and getElement return null without a document, while findElements reads the field
 * directly. The single-value lookups use the first element with a given tag name. findElements can
 * take every match and recurses down to leaves, building XmlValue records with dot-separated
 * parent paths. The encoding field, from the constructor or the body's declaration, also drives
 * the text round trip in collectTextValues.
 */
package com.rsa.securidlib.android.xml;

import com.rsa.ctkip.client.CtkipXmlParser;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;
import com.rsa.securidlib.sdtid.XmlValue;
import com.rsa.securidlib.sdtid.XmlReader;
import com.rsa.securidlib.xml.XmlLookup;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class XmlParser implements CtkipXmlParser, XmlReader, XmlLookup {

    /**
     * Null until parse succeeds; a failed parse leaves any earlier document in place.
     */
    protected Document document = null;
    /**
     * parse replaces this with the encoding named in the body's declaration before the XML itself
     * is parsed.
     */
    protected String encoding = "UTF-8";

    public XmlParser() {
    }

    /**
     * An empty string keeps UTF-8; a null argument throws NullPointerException from equals.
     */
    public XmlParser(String encoding) {
        if (!encoding.equals("")) {
            this.encoding = encoding;
        }
    }

    @Override
    public final String getEncoding() {
        return encoding;
    }

    @Override
    public final String getValue(String elementName) {
        // Returns the trimmed text only when the first matching element has a single text child;
        // an empty element, mixed content or a child element gives null. The length test runs
        // first, so the null item(0) of an empty element is never dereferenced.
        if (document != null) {
            NodeList nodeList = document.getElementsByTagName(elementName);
            if (nodeList.getLength() > 0) {
                Node node = nodeList.item(0);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    NodeList childList = node.getChildNodes();
                    int length = childList.getLength();
                    Node child = childList.item(0);
                    if ((length == 1) && (child.getNodeType() == Node.TEXT_NODE)) {
                        return child.getNodeValue().trim();
                    }
                }
            }
        }
        return null;
    }

    // Collect the String representation of leaf data found under each of
    // elementNames into a vector, using path as the hierarchy path. MAC
    // elements are skipped unless all is set.
    // If "all", collect all instances, else just the first one.
    @Override
    public final Vector findElements(String path, String[] elementNames, boolean all)
            throws InvalidParameterException {
        if (elementNames == null) {
            throw new InvalidParameterException();
        }

        // Null names in the array are skipped, and values are added in array order, then document
        // order; document must already be set by parse.
        int nameCount = elementNames.length;
        Vector vector = new Vector();
        for (int n = 0; n < nameCount; n++) {
            String elementName = elementNames[n];
            if (elementName != null) {
                NodeList nodes = document.getElementsByTagName(elementName);
                int length = nodes.getLength();
                if (nodes.getLength() > 0) {
                    // all is passed on as the matchCase flag, so it both selects every match and
                    // turns off MAC skipping.
                    if (!all) {
                        collectTextValues(path, nodes.item(0), all, vector);
                    } else {
                        for (int i = 0; i < length; i++) {
                            collectTextValues(path, nodes.item(i), all, vector);
                        }
                    }
                }
            }
        }

        return vector;
    }

    // Collect the text values of the leaf elements under node into vector.
    // Parameter path is a "."-delimited hierarchy path of element names,
    // possibly empty.
    private void collectTextValues(String path, Node node, boolean matchCase, Vector vector)
            throws InvalidParameterException {
        if ((path == null) || (node == null)) {
            throw new InvalidParameterException();
        }

        // Nodes that are not elements, such as whitespace text between elements or comments, add
        // nothing.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            // The test is case-sensitive and drops the whole subtree, for example a TokenMAC
            // element and everything under it.
            if ((!matchCase) && node.getNodeName().endsWith("MAC")) {
                return; // skip MAC elements
            }

            NodeList childList = node.getChildNodes();
            int nodeCount = childList.getLength();

            // item(0) is null for an element with no children; the count test below keeps it from
            // being dereferenced.
            Node child = childList.item(0);

            // If leaf, add value to the vector
            if ((nodeCount == 1) && (child.getNodeType() == Node.TEXT_NODE)) {
                String value = child.getNodeValue();
                try {
                    // Encodes and decodes with the same charset; if the charset is unsupported,
                    // the value is kept as read.
                    byte[] bytes = value.getBytes(encoding);
                    value = new String(bytes, encoding);
                } catch (UnsupportedEncodingException e) {
                }
                // The recorded path is the parent path, without this element:
                // <Token><Seed>abc</Seed></Token> searched with path "" gives XmlValue("Token",
                // "Seed", "abc").
                vector.add(new XmlValue(path, node.getNodeName(), value));
                return;
            }

            // Prepare new hierarchy segments to pass down the recursion calls
            String newPath;
            if (path.length() > 0) {
                newPath = path + "." + node.getNodeName();
            } else {
                newPath = node.getNodeName();
            }

            // Continue recursively until leaves are reached
            for (int i = 0; i < nodeCount; i++) {
                collectTextValues(newPath, childList.item(i), matchCase, vector);
            }
        }
    }

    @Override
    public final void parse(byte[] xmlBody) throws InvalidParameterException, XmlParseException {
        // A null or empty body is refused before any encoding sniffing.
        if ((xmlBody == null) || (xmlBody.length == 0)) {
            throw new InvalidParameterException();
        }

        // Read the declared encoding from the XML preamble
        String preamble = new String(xmlBody, 0, Math.min(128, xmlBody.length));
        int ixData = preamble.indexOf("encoding=");
        if (ixData >= 0) {
            // Skipping the nine characters of encoding= lands on the opening quote, and that
            // single or double quote also ends the value. For encoding="ISO-8859-1" the text
            // between the quotes, ISO-8859-1, becomes the encoding.
            ixData += 9;
            String quote = preamble.substring(ixData, ixData + 1);
            preamble = preamble.substring(ixData + 1);
            ixData = preamble.indexOf(quote);
            encoding = preamble.substring(0, ixData);
        }

        ByteArrayInputStream stream = new ByteArrayInputStream(xmlBody);
        InputSource is = new InputSource(stream);
        // The parser decodes the byte stream with this encoding.
        is.setEncoding(encoding);

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Keep external entities out where the parser supports it
            setFeatureIfSupported(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            try {
                // setXIncludeAware can throw on parsers that lack it; the failure is ignored like
                // the feature settings.
                factory.setXIncludeAware(false);
            } catch (Exception e) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Any external entity or DTD the parser still requests resolves to empty input, so
            // nothing is fetched.
            builder.setEntityResolver(new org.xml.sax.EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new java.io.StringReader(""));
                }
            });
            document = builder.parse(is);
        } catch (Exception e) {
            // Any failure, such as malformed XML or an unknown encoding, becomes XmlParseException
            // without its cause.
            throw new XmlParseException();
        }
    }

    /**
     * setFeature throws for a feature the parser does not know; ignoring that lets parsing go on
     * with whichever settings were accepted.
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first element with this tag name anywhere in the document, or null.
     */
    private Element findElement(String name) {
        if (document != null) {
            NodeList nodeList = document.getElementsByTagName(name);
            if ((nodeList != null) && (nodeList.getLength() > 0)) {
                Element child = (Element) nodeList.item(0);
                return child;
            }
        }
        return null;
    }

    /**
     * attrName is used as an element name, and the value returned is that element's first
     * attribute in its NamedNodeMap, whose order DOM does not define. It gives null when there is
     * no such element or it has no attributes.
     */
    @Override
    public final String getAttribute(String attrName) {
        if (document != null) {
            Node child = findElement(attrName);
            if (child != null) {
                NamedNodeMap attrMap = child.getAttributes();
                if ((attrMap != null) && (attrMap.getLength() > 0)) {
                    Node attr = attrMap.item(0);
                    if (attr != null) {
                        return attr.getNodeValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Joins only the element's direct text-node children, untrimmed, leaving out nested elements
     * and CDATA sections. An element with no children gives null, and one with only child elements
     * gives an empty string.
     */
    @Override
    public final String getElement(String elementName) {
        if (document != null) {
            Node child = findElement(elementName);
            if (child != null) {
                NodeList nodeList = child.getChildNodes();
                if (nodeList.getLength() > 0) {
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        if (Node.TEXT_NODE == node.getNodeType()) {
                            sb.append(node.getNodeValue());
                        }
                    }
                    return sb.toString();
                }
            }
        }
        return null;
    }

}
