package com.fr.json.revise;

import com.fr.json.JSONArray;
import com.fr.json.JSONObject;
import com.fr.json.JSONOriginal;
import com.fr.json.JSONString;
import com.fr.json.JSONUnquote;
import com.fr.json.adaptor.ObjectMapperAdaptor;
import com.fr.stable.Primitive;
import com.fr.third.fasterxml.jackson.core.JsonGenerator;
import com.fr.third.fasterxml.jackson.core.JsonParser;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;
import com.fr.third.fasterxml.jackson.databind.JsonDeserializer;
import com.fr.third.fasterxml.jackson.databind.JsonSerializer;
import com.fr.third.fasterxml.jackson.databind.SerializationFeature;
import com.fr.third.fasterxml.jackson.databind.SerializerProvider;
import com.fr.third.fasterxml.jackson.databind.module.SimpleModule;
import com.fr.third.org.apache.commons.codec.binary.Base64;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An helper for JSON parsing and generation.
 */
public class EmbedJson {
    /**
     * A mapper which is a pre-configured object mapper.
     */
    public static ObjectMapperAdaptor mapper = new ObjectMapperAdaptor();

    /**
     * A mapper which is a pre-configured object mapper that generates prettified JSON.
     */
    public static ObjectMapperAdaptor prettyMapper = new ObjectMapperAdaptor();

    /**
     * Stays null until the first addNodeTransformer call; while it is null, decodeValue(Object)
     * returns its argument unchanged.
     */
    private static List<NodeTransformer> transformers = null;

    /**
     * Dates are written as the Date.toString() text, not as Jackson's default numeric timestamp.
     */
    private static class InstantSerializer extends JsonSerializer<Date> {
        @Override
        public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            jgen.writeString(value.toString());
        }
    }

    private static class JsonStringSerializer extends JsonSerializer<JSONString> {
        @Override
        public void serialize(JSONString value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            // The result of toJSONString() is written as a quoted, escaped JSON string, unlike
            // JSONUnquote.
            jgen.writeString(value.toJSONString());
        }
    }

    private static class JsonPrimitiveSerializer extends JsonSerializer<Primitive> {
        @Override
        public void serialize(Primitive value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            jgen.writeString(value.toString());
        }
    }

    private static class JsonUnquoteSerializer extends JsonSerializer<JSONUnquote> {
        @Override
        public void serialize(JSONUnquote value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            // The text goes into the output verbatim, without quoting or escaping, so
            // toJSONString() must already be valid JSON here.
            jgen.writeRawValue(value.toJSONString());
        }
    }

    private static class JsonArraySerializer extends JsonSerializer<JSONArray> {
        @Override
        public void serialize(JSONArray value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            // Writing the backing list hands each element back to the mapper, so nested values use
            // the same serializers.
            jgen.writeObject(value.getList());
        }
    }

    private static class JsonObjectSerializer extends JsonSerializer<JSONObject> {
        @Override
        public void serialize(JSONObject value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            // Writing the backing map hands each entry back to the mapper, so nested values use
            // the same serializers.
            jgen.writeObject(value.getMap());
        }
    }

    private static class ByteArraySerializer extends JsonSerializer<byte[]> {
        @Override
        public void serialize(byte[] value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            // Byte arrays are written as Base64 text rather than as a JSON array of numbers.
            jgen.writeString(Base64.encodeBase64String(value));
        }
    }

    static {
        // Non standard JSON but we allow C style comments in our JSON
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);

        // Non standard JSON
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

        // Pretty Mapper
        prettyMapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        prettyMapper.configure(SerializationFeature.INDENT_OUTPUT, true);

        // One module instance is registered on both mappers, so compact and pretty output
        // serialize these types the same way.
        SimpleModule module = new SimpleModule();
        module.addSerializer(JSONObject.class, new JsonObjectSerializer());
        module.addSerializer(JSONArray.class, new JsonArraySerializer());
        module.addSerializer(JSONUnquote.class, new JsonUnquoteSerializer());
        module.addSerializer(Primitive.class, new JsonPrimitiveSerializer());
        module.addSerializer(JSONString.class, new JsonStringSerializer());
        module.addSerializer(Date.class, new InstantSerializer());
        module.addSerializer(byte[].class, new ByteArraySerializer());

        mapper.registerModule(module);
        prettyMapper.registerModule(module);
    }

    /**
     * Registers a custom serializer on the default mapper.
     *
     * @param clazz the class to serialize
     * @param ser   the serializer
     * @param <T>   the serialized type
     */
    public static <T> void addSerializer(Class<T> clazz, JsonSerializer<T> ser) {
        // Only the default mapper gets this serializer, so encodePrettily does not use it.
        SimpleModule module = new SimpleModule();
        module.addSerializer(clazz, ser);
        mapper.registerModule(module);
    }

    public static <T> void addDeserializer(Class<T> clazz, JsonDeserializer<T> deserializer) {
        SimpleModule module = new SimpleModule();
        module.addDeserializer(clazz, deserializer);
        // Only the default mapper gets this deserializer, so prettyMapper does not use it.
        mapper.registerModule(module);
    }

    public static void clearDeserializersCache() {
        // Jackson caches deserializers per type, so one added after a type was first read may not
        // take effect until this cache is cleared.
        mapper.clearDeserializersCache();
    }

    /**
     * Transformers run in the order they are added.
     */
    public static void addNodeTransformer(NodeTransformer transformer) {
        if(transformers == null) {
            transformers = new ArrayList<NodeTransformer>();
        }
        transformers.add(transformer);
    }

    /**
     * Encode a POJO to JSON using the underlying Jackson mapper.
     *
     * @param obj the object to encode
     * @return the JSON
     * @throws EncodeException
     */
    public static String encode(Object obj) throws EncodeException {
        try {
            return mapper.writeValueAsString(obj);
        } catch (Exception e) {
            // Only the message is kept here; the TypeReference overload of decodeValue also passes
            // the cause.
            throw new EncodeException("Failed to encode as JSON: " + e.getMessage());
        }
    }

    /**
     * Encode a POJO to pretty JSON using the underlying Jackson mapper.
     *
     * @param obj the object to encode
     * @return the JSON
     * @throws EncodeException
     */
    public static String encodePrettily(Object obj) throws EncodeException {
        try {
            return prettyMapper.writeValueAsString(obj);
        } catch (Exception e) {
            throw new EncodeException("Failed to encode as JSON: " + e.getMessage());
        }
    }

    /**
     * Decode a given JSON string to a POJO using the underlying Jackson mapper.
     *
     * @param str   the JSON string
     * @param clazz the class to map to
     * @param <T>   the generic type
     * @return the decoded POJO
     * @throws DecodeException
     */
    public static <T> T decodeValue(String str, Class<T> clazz) throws DecodeException {
        try {
            return mapper.readValue(str, clazz);
        } catch (Exception e) {
            throw new DecodeException("Failed to decode: " + e.getMessage());
        }
    }

    public static Object decodeValue(Object data){
        if(transformers == null) {
            return data;
        }
        Object ans = data;
        // Each transformer receives the previous one's output, so with transformers A then B the
        // result is B(A(data)).
        for(NodeTransformer transformer : transformers){
            ans = transformer.transform(ans);
        }
        return ans;
    }

    /**
     * Decode a given JSON string to a POJO using the underlying Jackson mapper.
     *
     * @param str         the JSON string
     * @param typeRef     the type reference
     * @param <T>         the generic type
     * @return the decoded value
     * @throws DecodeException
     */
    public static <T> T decodeValue(String str, final TypeReference<T> typeRef) throws DecodeException {
        try {
            return mapper.readValue(str, typeRef);
        } catch (Exception e) {
            throw new DecodeException("Failed to decode: " + e.getMessage(), e);
        }
    }

    /**
     * Normalizes a value for storage in JSON containers; when copy is true, nested JSONObject and
     * JSONArray values are replaced by copies.
     */
    public static Object checkAndCopy(Object val, boolean copy) {
        if (val == null) {
            return null;
        }
        if (val instanceof Number && EmbedJsonUtils.isValidity(val) && !(val instanceof BigDecimal)) {
            // valid numbers other than BigDecimal are kept as they are;
            // invalid numbers and BigDecimal end up as their string form below
        } else if (val instanceof Boolean
                || val instanceof String
                || val instanceof Character
                ) {
            // the doc says only Number | Boolean | String but we also allow Character
        } else if (val instanceof CharSequence) {
            // A non-String CharSequence, such as a StringBuilder, is stored as a String.
            val = val.toString();
        } else if (val instanceof Date) {
            // dates are kept as they are
        } else if (val instanceof JSONObject) {
            if (copy) {
                val = ((JSONObject) val).copy();
            }
        } else if (val instanceof JSONArray) {
            if (copy) {
                val = ((JSONArray) val).copy();
            }
        } else if (val instanceof JSONString || val instanceof Primitive) {
            // kept as they are
        } else if (val instanceof Map) {
            if (copy) {
                // A plain Map is wrapped in a JSONObject, and with copy set the wrapper is copied
                // as well.
                val = new JSONObject((Map) val).copy();
            } else {
                val = new JSONObject((Map) val);
            }
        } else if (val instanceof List) {
            if (copy) {
                val = new JSONArray((List) val).copy();
            } else {
                val = new JSONArray((List) val);
            }
        } else if (val instanceof byte[]) {
            val = Base64.encodeBase64String((byte[]) val);
        } else if (val instanceof JSONOriginal) {
            // JSONORIGINAL will not be copied
        } else if (val.getClass().isArray()) {
            // Arrays other than byte[], such as int[], are wrapped in a JSONArray.
            val = new JSONArray(val);
        } else {
            // Any other type, including BigDecimal and numbers rejected by isValidity, is stored
            // as its toString() form.
            val = val.toString();
        }
        return val;
    }

}
