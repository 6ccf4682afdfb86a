package com.fr.stable.xml;

/**
 * An object stored as an XML element: it writes its element and reads it back.
 */
public interface XMLable extends Cloneable {

    /**
     * Called by {@link XMLableReader#readXMLObject} on the object's own element and then on each
     * child element.
     */
    void readXML(XMLableReader reader);

    void writeXML(XMLPrintWriter writer);
}
