/*
 * Round-trips calls and results through their serializers and the byte-array helpers of
 * SerializerHelper, then checks what comes back field by field. Both serializers are built on a
 * summary wrapped with no extra serializers.
 */
package com.fr.rpc.serialization;

import com.fr.rpc.Invocation;
import com.fr.rpc.Result;
import com.fr.serialization.SerializerHelper;
import com.fr.serialization.SerializerSummary;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Calls and results as they travel between nodes.
 */
public class InvocationSerializerTest {

    /**
     * One summary serves both serializers, created afresh for each test instance.
     */
    private final SerializerSummary summary = SerializerSummary.wrap();

    @Test
    public void callOfPrimitiveParamsComesBackWithItsMethodAndCaster() throws Exception {
        InvocationSerializer serializer = new InvocationSerializer(summary);
        // Arrays.fill(int[], int) gives one array parameter and one primitive parameter, so both
        // the method lookup by parameter types and the boxed 7 must survive the trip.
        Invocation call = Invocation.create(Arrays.class.getMethod("fill", int[].class, int.class), new Object[]{new int[2], 7});
        call.setSource("node-a");
        Invocation read = SerializerHelper.deserialize(SerializerHelper.serialize(call, serializer), serializer);
        assertEquals(call.getMethod(), read.getMethod());
        assertArrayEquals(new int[2], (int[]) read.getParams()[0]);
        assertEquals(7, read.getParams()[1]);
        assertEquals("node-a", read.getSource());
        // A null source must come back as null as well.
        call.setSource(null);
        assertNull(SerializerHelper.deserialize(SerializerHelper.serialize(call, serializer), serializer).getSource());
    }

    @Test
    public void errorComesBackAsAnError() throws Exception {
        ResultSerializer serializer = new ResultSerializer(summary);
        Result read = SerializerHelper.deserialize(SerializerHelper.serialize(Result.error(new IllegalStateException("no")), serializer), serializer);
        assertEquals("no", read.getError().getMessage());
        // A plain value result, even a null one, carries no error.
        assertNull(SerializerHelper.deserialize(SerializerHelper.serialize(Result.value(null), serializer), serializer).getError());
    }
}
