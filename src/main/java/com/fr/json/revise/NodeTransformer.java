package com.fr.json.revise;

/**
 * A step of {@link EmbedJson#decodeValue(Object)}: turns a decoded value into another.
 */
public interface NodeTransformer {

    Object transform(Object node);
}
