package com.fr.io.cache.ehcache.element;

import com.fr.third.net.sf.ehcache.Element;

import java.io.InputStream;

/**
 * A cached resource file: its key made from the path and its content.
 */
public class ResourceElement extends Element {

    private static final long serialVersionUID = -2290315312466546322L;

    public static ResourceElement create(String path) {
        return new ResourceElement(ResourceElementKey.createFromPath(path), ResourceElementValue.EMPTY_VALUE);
    }

    public static ResourceElement create(String path, byte[] data) {
        return new ResourceElement(ResourceElementKey.createFromPath(path), ResourceElementValue.create(data));
    }

    public static ResourceElement create(String path, InputStream stream) {
        return new ResourceElement(ResourceElementKey.createFromPath(path), ResourceElementValue.create(stream));
    }

    private ResourceElement(ResourceElementKey key, ResourceElementValue value) {
        super(key, value);
    }

    public ResourceElementKey key() {
        return (ResourceElementKey) getObjectKey();
    }

    public ResourceElementValue value() {
        return (ResourceElementValue) getObjectValue();
    }

    public byte[] getData() {
        return value().getData();
    }

    /**
     * Null when the content is empty.
     */
    public InputStream getStream() {
        return value().getStream();
    }

    public boolean isNotEmpty() {
        return !value().isEmpty();
    }

    /**
     * The full path of the file in the repository under the cache.
     */
    public String getSubPath() {
        return key().getSubPath();
    }
}
