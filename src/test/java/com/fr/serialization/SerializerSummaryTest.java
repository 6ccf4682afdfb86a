/*
 * Writes two values into one stream through a summary that holds StreamSerializer. The first is an
 * InputStream, which that serializer accepts, and the second is a list, which it does not. Reading
 * them back in order shows that each value is decoded by the serializer that wrote it and stops at
 * its own end.
 */
package com.fr.serialization;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SerializerSummaryTest {

    /**
     * Streams are not Serializable; this writes their content.
     */
    static class StreamSerializer implements CommonSerializer<InputStream> {
        @Override
        public boolean accept(Object obj) {
            return obj instanceof InputStream;
        }

        @Override
        public void serialize(InputStream obj, OutputStream out) throws Exception {
            byte[] buffer = new byte[256];
            // Copies until read reports the end of the stream.
            for (int n; (n = obj.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }

        @Override
        public InputStream deserialize(InputStream in) throws Exception {
            // reads to the end: the summary's frame must stop it at the value's end
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            serialize(in, content);
            return new ByteArrayInputStream(content.toByteArray());
        }
    }

    @Test
    public void picksTheAcceptingSerializerAndFallsBackToJava() throws Exception {
        Serializer<Object> summary = SerializerSummary.wrap(new StreamSerializer());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        summary.serialize(new ByteArrayInputStream(new byte[]{7, 8}), out);
        // The list is not an InputStream, so the summary must pick another serializer for it.
        summary.serialize(Arrays.asList("a", 1), out);

        InputStream in = new ByteArrayInputStream(out.toByteArray());
        InputStream stream = (InputStream) summary.deserialize(in);
        // The two reads give the two written bytes, and the -1 below proves nothing of the list
        // leaked into this stream.
        assertArrayEquals(new byte[]{7, 8}, new byte[]{(byte) stream.read(), (byte) stream.read()});
        assertEquals(-1, stream.read());
        assertEquals(Arrays.asList("a", 1), summary.deserialize(in));

        // A String goes through the summary's byte-array helpers as well.
        byte[] bytes = SerializerHelper.serialize("text", summary);
        assertEquals("text", SerializerHelper.deserialize(bytes, summary));
    }
}
