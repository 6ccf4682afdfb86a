package com.fr.plugin.xml;

/**
 * An element read from a plug-in's XML description.
 */
public interface PluginXmlElement {

    /**
     * Tag name of the element, e.g. "env-version".
     */
    String getName();
}
