/*
 * Turns an Invocation into bytes and back so a call can go to another node. The method travels as
 * names, not as a Method object: its declaring class, its name, and each parameter type. The
 * source node id follows as a UTF string, and the parameters go last through the wrapped Object
 * serializer. deserialize reads the fields in exactly the same order and finds the method again by
 * reflection on the receiving side.
 */
package com.fr.rpc.serialization;

import com.fr.rpc.Invocation;
import com.fr.serialization.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * Writes a call as its method (declaring class, name, parameter types), its params through the
 * given serializer, and the node that cast it.
 */
public class InvocationSerializer implements Serializer<Invocation> {

    private final Serializer<Object> serializer;

    public InvocationSerializer(Serializer<Object> serializer) {
        this.serializer = serializer;
    }

    @Override
    public void serialize(Invocation invocation, OutputStream out) throws Exception {
        DataOutputStream dataOut = new DataOutputStream(out);
        Method method = invocation.getMethod();
        dataOut.writeUTF(method.getDeclaringClass().getName());
        dataOut.writeUTF(method.getName());
        Class<?>[] types = method.getParameterTypes();
        dataOut.writeInt(types.length);
        for (Class<?> type : types) {
            dataOut.writeUTF(type.getName());
        }
        // writeUTF rejects null, so a missing source is written as "" and turned back into null by
        // deserialize.
        dataOut.writeUTF(invocation.getSource() == null ? "" : invocation.getSource());
        // Flushes the header first, because the params serializer writes straight to out and
        // buffered header bytes would otherwise land after its payload.
        dataOut.flush();
        serializer.serialize(invocation.getParams(), out);
    }

    @Override
    public Invocation deserialize(InputStream in) throws Exception {
        DataInputStream dataIn = new DataInputStream(in);
        Class<?> owner = load(dataIn.readUTF());
        String name = dataIn.readUTF();
        Class<?>[] types = new Class<?>[dataIn.readInt()];
        for (int i = 0; i < types.length; i++) {
            types[i] = load(dataIn.readUTF());
        }
        String source = dataIn.readUTF();
        // getMethod matches only public methods, inherited ones included, by name and exact
        // parameter types.
        Invocation invocation = Invocation.create(owner.getMethod(name, types), (Object[]) serializer.deserialize(in));
        invocation.setSource(source.isEmpty() ? null : source);
        return invocation;
    }

    /**
     * Class.forName cannot resolve primitive names such as "int", so those map to their class
     * literals. Every other name is loaded without running static initializers.
     */
    private static Class<?> load(String name) throws ClassNotFoundException {
        switch (name) {
            case "boolean": return boolean.class;
            case "byte": return byte.class;
            case "char": return char.class;
            case "short": return short.class;
            case "int": return int.class;
            case "long": return long.class;
            case "float": return float.class;
            case "double": return double.class;
            default: return Class.forName(name, false, InvocationSerializer.class.getClassLoader());
        }
    }
}
