package com.fr.stable.xml;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import java.io.OutputStream;

/**
 * Writes an XML document in UTF-8 element by element; attribute values are escaped.
 */
public class XMLPrintWriter {

    private final XMLStreamWriter writer;

    private XMLPrintWriter(XMLStreamWriter writer) {
        this.writer = writer;
    }

    public static XMLPrintWriter create(OutputStream out) throws XMLStreamException {
        XMLStreamWriter writer = StableXMLUtils.OUTPUT_FACTORY.createXMLStreamWriter(out, "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");
        return new XMLPrintWriter(writer);
    }

    public XMLPrintWriter startTAG(String tag) {
        try {
            writer.writeStartElement(tag);
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /**
     * Adds an attribute to the element just started; a null value writes nothing.
     */
    public XMLPrintWriter attr(String name, String value) {
        if (value != null) {
            try {
                writer.writeAttribute(name, value);
            } catch (XMLStreamException e) {
                throw new IllegalStateException(e);
            }
        }
        return this;
    }

    /**
     * Ends the element last started.
     */
    public XMLPrintWriter end() {
        try {
            writer.writeEndElement();
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /**
     * Ends the document and flushes it; the stream itself stays open.
     */
    public void close() throws XMLStreamException {
        writer.writeEndDocument();
        writer.close();
    }
}
