/*
 * Writes a Serializable value to a caller's stream with Java serialization, and reads one object
 * back from a byte array.
 */
package com.fr.stable.serialize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Java serialization of values to streams and back from bytes.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    /**
     * Wraps the caller's stream, flushes it, and leaves it open; any IOException while writing
     * comes out as an unchecked IllegalStateException.
     */
    public static void serialize(Serializable value, OutputStream out) {
        try {
            ObjectOutputStream objectOut = new ObjectOutputStream(out);
            objectOut.writeObject(value);
            objectOut.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads one object from the start of the array; the stream is closed in the finally block even
     * when readObject throws, and any error reaches the caller as a checked exception.
     */
    public static Object deserialize(byte[] bytes) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
