/*
 * Runs a Serializer over in-memory streams, for callers that need a whole byte array rather than a
 * stream.
 */
package com.fr.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class SerializerHelper {

    private SerializerHelper() {
    }

    /**
     * If the serializer throws, the exception propagates and no array is returned.
     */
    public static <T> byte[] serialize(T obj, Serializer<T> serializer) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.serialize(obj, out);
        return out.toByteArray();
    }

    public static <T> T deserialize(byte[] bytes, Serializer<T> serializer) throws Exception {
        return serializer.deserialize(new ByteArrayInputStream(bytes));
    }
}
