package com.fr.stable.xml;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import java.io.InputStream;

/**
 * Reads an XML document into XMLable objects. An object first sees its own element
 * ({@link #isAttr()}), then each of its child elements ({@link #isChildNode()}).
 */
public class XMLableReader {

    private final XMLStreamReader reader;
    private boolean childNode;

    private XMLableReader(XMLStreamReader reader) {
        this.reader = reader;
    }

    /**
     * A reader standing on the root element.
     */
    public static XMLableReader create(InputStream in) throws XMLStreamException {
        XMLStreamReader reader = StableXMLUtils.INPUT_FACTORY.createXMLStreamReader(in);
        reader.nextTag();
        return new XMLableReader(reader);
    }

    /**
     * Hands the current element and then each child element to the object, and leaves the reader
     * on the current element's end.
     */
    public void readXMLObject(XMLable obj) throws XMLStreamException {
        childNode = false;
        obj.readXML(this);
        while (reader.next() != XMLStreamConstants.END_ELEMENT) {
            if (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
                childNode = true;
                obj.readXML(this);
                // a child the object did not read itself is skipped
                if (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
                    skipElement();
                }
            }
        }
    }

    private void skipElement() throws XMLStreamException {
        int depth = 1;
        while (depth > 0) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
    }

    /**
     * True while the object reads its own element.
     */
    public boolean isAttr() {
        return !childNode;
    }

    /**
     * True while the object reads one of its child elements.
     */
    public boolean isChildNode() {
        return childNode;
    }

    public String getTagName() {
        return reader.getLocalName();
    }

    public String getAttrAsString(String name, String defaultValue) {
        String value = reader.getAttributeValue(null, name);
        return value == null ? defaultValue : value;
    }
}
