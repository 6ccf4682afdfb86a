package com.fr.serialization;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes values of type T to a stream and reads them back.
 */
public interface Serializer<T> {

    void serialize(T obj, OutputStream out) throws Exception;

    T deserialize(InputStream in) throws Exception;
}
