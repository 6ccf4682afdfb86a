package com.fr.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes a value with the first of its serializers that accepts it, or else with Java
 * serialization. The frame is the serializer's class name ("" for Java serialization), the payload
 * length and the payload, so the reading side picks the same serializer and a payload never reads
 * past its own end.
 */
public class SerializerSummary implements Serializer<Object> {

    private final CommonSerializer<?>[] serializers;

    private SerializerSummary(CommonSerializer<?>[] serializers) {
        this.serializers = serializers;
    }

    public static SerializerSummary wrap(CommonSerializer<?>... serializers) {
        return new SerializerSummary(serializers);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void serialize(Object obj, OutputStream out) throws Exception {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        String name = "";
        CommonSerializer serializer = find(obj);
        if (serializer != null) {
            name = serializer.getClass().getName();
            serializer.serialize(obj, payload);
        } else {
            ObjectOutputStream objectOut = new ObjectOutputStream(payload);
            objectOut.writeObject(obj);
            objectOut.flush();
        }
        DataOutputStream dataOut = new DataOutputStream(out);
        dataOut.writeUTF(name);
        dataOut.writeInt(payload.size());
        payload.writeTo(dataOut);
        dataOut.flush();
    }

    @Override
    public Object deserialize(InputStream in) throws Exception {
        DataInputStream dataIn = new DataInputStream(in);
        String name = dataIn.readUTF();
        byte[] payload = new byte[dataIn.readInt()];
        dataIn.readFully(payload);
        InputStream payloadIn = new ByteArrayInputStream(payload);
        if (name.isEmpty()) {
            return new ObjectInputStream(payloadIn).readObject();
        }
        for (CommonSerializer<?> serializer : serializers) {
            if (serializer.getClass().getName().equals(name)) {
                return serializer.deserialize(payloadIn);
            }
        }
        throw new IllegalStateException("No serializer " + name + " to read the value with");
    }

    private CommonSerializer find(Object obj) {
        for (CommonSerializer<?> serializer : serializers) {
            if (serializer.accept(obj)) {
                return serializer;
            }
        }
        return null;
    }
}
