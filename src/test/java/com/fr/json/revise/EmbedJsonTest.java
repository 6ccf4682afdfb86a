/*
 * Exercises EmbedJson together with JSONObject and JSONArray. It covers encoding and decoding of
 * strings, byte arrays and lists, lenient parsing that accepts comments and unquoted names, deep
 * copies, the DecodeException raised for broken text, and a deserializer registered after a type
 * has already been decoded.
 */
package com.fr.json.revise;

import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.third.fasterxml.jackson.core.JsonParser;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;
import com.fr.third.fasterxml.jackson.databind.DeserializationContext;
import com.fr.third.fasterxml.jackson.databind.JsonDeserializer;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

public class EmbedJsonTest {

    @Test
    public void encodeDecodeRoundTrip() {
        byte[] bytes = {1, 2, 3, -1};
        JSONObject jo = new JSONObject();
        jo.put("name", "a\"b");
        jo.put("bytes", bytes);
        jo.put("list", Arrays.asList(1, 2));

        String json = EmbedJson.encode(jo);
        // Keys keep their insertion order, the quote in the name is escaped, and the byte[] is
        // written as Base64 text.
        assertEquals("{\"name\":\"a\\\"b\",\"bytes\":\"AQID/w==\",\"list\":[1,2]}", json);

        Map<String, Object> back = EmbedJson.decodeValue(json, new TypeReference<Map<String, Object>>() {
        });
        assertEquals("a\"b", back.get("name"));
        assertEquals(Arrays.asList(1, 2), back.get("list"));
        // Decoded into a Map, the bytes come back as a String, so they are encoded again and then
        // decoded as byte[] to get the original array back.
        assertArrayEquals(bytes, EmbedJson.decodeValue(EmbedJson.encode(back.get("bytes")), byte[].class));
        assertArrayEquals(bytes, EmbedJson.decodeValue(EmbedJson.encode(bytes), byte[].class));
    }

    @Test
    public void parsedObjectsNestAndCopyDeeply() {
        // comments and unquoted names are accepted
        JSONObject jo = new JSONObject("{a: 1, /* note */ b: {c: [1, {d: 2}]}}");
        JSONObject b = (JSONObject) jo.get("b");
        JSONArray c = (JSONArray) b.get("c");
        // Nested objects parse as JSONObject and arrays as JSONArray, and the number comes back as
        // Integer 2.
        assertEquals(2, ((JSONObject) c.getList().get(1)).get("d"));

        // The copy is deep: putting e into the copy's b leaves the original b with one entry, and
        // the original still encodes without e.
        JSONObject copy = jo.copy();
        ((JSONObject) copy.get("b")).put("e", 3);
        assertNotSame(b, copy.get("b"));
        assertEquals(1, b.getMap().size());
        assertEquals("{\"a\":1,\"b\":{\"c\":[1,{\"d\":2}]}}", EmbedJson.encode(jo));
    }

    @Test(expected = DecodeException.class)
    public void badTextFailsToParse() {
        new JSONObject("{a: ");
    }

    /**
     * The public field lets default binding set x.
     */
    public static class Point {
        public int x;
    }

    @Test
    public void deserializerAddedLaterTakesEffectAfterCacheClear() {
        // Decoding Point once makes the mapper cache its default deserializer for Point.
        assertEquals(1, EmbedJson.decodeValue("{\"x\": 1}", Point.class).x);
        EmbedJson.addDeserializer(Point.class, new JsonDeserializer<Point>() {
            @Override
            public Point deserialize(JsonParser p, DeserializationContext ctxt) throws java.io.IOException {
                // skipChildren consumes the whole object, leaving the parser at its end.
                p.skipChildren();
                Point point = new Point();
                point.x = -1;
                return point;
            }
        });
        // the mapper still uses the deserializer it cached for Point
        assertEquals(1, EmbedJson.decodeValue("{\"x\": 1}", Point.class).x);
        EmbedJson.clearDeserializersCache();
        // Only after the cache is cleared does the added deserializer give -1.
        assertEquals(-1, EmbedJson.decodeValue("{\"x\": 1}", Point.class).x);
    }
}
