/*
 * Encodes a Result as a boolean error flag followed by the error or the value, written through the
 * wrapped Object serializer. deserialize reads them back in the same order.
 */
package com.fr.rpc.serialization;

import com.fr.rpc.Result;
import com.fr.serialization.Serializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes whether the call threw, then the error or the value through the given serializer.
 */
public class ResultSerializer implements Serializer<Result> {

    private final Serializer<Object> serializer;

    public ResultSerializer(Serializer<Object> serializer) {
        this.serializer = serializer;
    }

    @Override
    public void serialize(Result result, OutputStream out) throws Exception {
        DataOutputStream dataOut = new DataOutputStream(out);
        dataOut.writeBoolean(result.isError());
        // Flushes the flag so it comes before the payload that the other serializer writes
        // directly to out.
        dataOut.flush();
        serializer.serialize(result.isError() ? result.getError() : result.getValue(), out);
    }

    @Override
    public Result deserialize(InputStream in) throws Exception {
        boolean error = new DataInputStream(in).readBoolean();
        Object value = serializer.deserialize(in);
        // The flag decides whether the value read is cast to Throwable. A true flag over a
        // non-Throwable payload throws ClassCastException here.
        return error ? Result.error((Throwable) value) : Result.value(value);
    }
}
