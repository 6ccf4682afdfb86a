package com.fr.stable.xml;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

/**
 * Holds the StAX factories that {@link XMLableReader} and {@link XMLPrintWriter} use.
 */
public class StableXMLUtils {

    static final XMLInputFactory INPUT_FACTORY = XMLInputFactory.newInstance();

    static final XMLOutputFactory OUTPUT_FACTORY = XMLOutputFactory.newInstance();

    static {
        // stored XML needs no DTD, and must not pull in external entities
        INPUT_FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    }

    private StableXMLUtils() {
    }

    /**
     * Looks up the factories now rather than on the first read or write.
     */
    public static void load() {
    }
}
