/*
 * Base of the Redis-backed collections. It fixes the key bytes at construction, serializes values,
 * runs each command on a pooled connection that is returned afterwards, and loads and caches Lua
 * scripts by path. It also offers Convertor constants that turn script replies into Java values.
 * Subclasses pick their key by overriding getSaveName, then call execute or the command helpers
 * with nameBytes.
 */
package com.fr.collections.cluster.redis;

import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.stable.serialize.SerializationUtils;
import com.fr.store.impl.redis.accessor.FineJedis;
import com.fr.store.impl.redis.accessor.FineJedisPool;
import com.fr.third.redis.clients.jedis.ScanParams;
import com.fr.third.redis.clients.jedis.ScanResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * A named object kept in Redis: its key is the client's key prefix plus its name. Values are
 * Java-serialized; the Lua scripts it runs are the files lua/&lt;script key&gt;/&lt;id&gt;.lua beside
 * this class.
 */
public abstract class RedisObject {

    private static final String DEFAULT_SCRIPT_KEY = "redis_object";
    private static final String SEPARATOR = ":";
    /**
     * Shared by all instances in the JVM and keyed "scriptKey/id", so each script file is read
     * only once as long as loading succeeds.
     */
    private static final Map<String, String> SCRIPTS = new ConcurrentHashMap<String, String>();

    /**
     * Script results come back as Long, byte[] or null: each converter takes any of them.
     */
    public static final Convertor<Boolean> BOOLEAN_CONVERTOR = new Convertor<Boolean>(false) {
        @Override
        Boolean from(String value) {
            // Accepts "1" or any case of "true"; a Long 1 from Lua becomes "1" and so true, and
            // anything else gives false.
            return "1".equals(value) || "true".equalsIgnoreCase(value);
        }
    };
    public static final Convertor<Integer> INT_CONVERTOR = new Convertor<Integer>(0) {
        @Override
        Integer from(String value) {
            // A non-numeric reply throws NumberFormatException; nil gives 0.
            return Integer.valueOf(value);
        }
    };
    /**
     * The same object as INT_CONVERTOR, not a separate converter.
     */
    public static final Convertor<Integer> STRING_INTEGER_CONVERTOR = INT_CONVERTOR;
    public static final Convertor<Long> LONG_CONVERTOR = new Convertor<Long>(0L) {
        @Override
        Long from(String value) {
            return Long.valueOf(value);
        }
    };
    public static final Convertor<Boolean> MORE_THAN_ZERO = new Convertor<Boolean>(false) {
        @Override
        Boolean from(String value) {
            // Parses the reply as a long, so a reply of 3 gives true, and 0 or a negative gives
            // false; nil gives the false fallback.
            return Long.parseLong(value) > 0;
        }
    };

    protected final String name;
    /**
     * Copied from the client at construction, so all of a client's objects share its node id and
     * key prefix.
     */
    protected final String nodeId;
    protected final String keyPrefix;
    /**
     * The UTF-8 key, computed once; every command of the object uses it.
     */
    protected final byte[] nameBytes;
    private final RedisCollectionsClient client;
    private final FineJedisPool pool;

    public RedisObject(String name, RedisCollectionsClient client, FineJedisPool pool) {
        this.name = name;
        this.client = client;
        this.pool = pool;
        this.nodeId = client.getNodeId();
        this.keyPrefix = client.getKeyPrefix();
        // getSaveName is called from this constructor, so subclass overrides run before the
        // subclass's own fields are set. Overrides may use only name and keyPrefix, which are
        // assigned above.
        this.nameBytes = encodeString(getSaveName());
    }

    public String getScriptById(String key, String id) {
        // When loading throws, computeIfAbsent stores nothing, so the next call tries the resource
        // again.
        return SCRIPTS.computeIfAbsent(key + "/" + id, RedisObject::loadScript);
    }

    public String getScriptById(String id) {
        return getScriptById(DEFAULT_SCRIPT_KEY, id);
    }

    private static String loadScript(String path) {
        // The relative path resolves against this class's package; a missing file throws
        // IllegalArgumentException.
        try (InputStream in = RedisObject.class.getResourceAsStream("lua/" + path + ".lua")) {
            if (in == null) {
                throw new IllegalArgumentException("No Redis script " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The Redis key of this object.
     */
    public String getSaveName() {
        return prefixName(keyPrefix, name);
    }

    public String prefixName(String prefix, String name) {
        // prefixName("p", "n") gives "p:n"; nested calls build keys such as prefix:map:name.
        return prefix + SEPARATOR + name;
    }

    public String suffixName(String name, String suffix) {
        return name + SEPARATOR + suffix;
    }

    public byte[] encodeString(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] encodeIntParameter(int value) {
        // Writes decimal text, so 42 becomes the bytes of "42", the form Redis reads as an
        // integer.
        return encodeString(String.valueOf(value));
    }

    public byte[] encodeLongParameter(long value) {
        return encodeString(String.valueOf(value));
    }

    public byte[] encodeValue(Object value) {
        // A null value fails here before serializing; a value that is not Serializable fails at
        // the cast with ClassCastException.
        checkValue(value);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SerializationUtils.serialize((Serializable) value, out);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public <V> V decodeValue(byte[] bytes) {
        // A missing key reads as null bytes and so as null; a deserializing failure is rethrown as
        // IllegalStateException.
        if (bytes == null) {
            return null;
        }
        try {
            return (V) SerializationUtils.deserialize(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public <V> List<V> decodeValues(Collection<byte[]> values) {
        // Keeps the order of the input, which for LRANGE is the list order.
        List<V> result = new ArrayList<V>();
        for (byte[] value : values) {
            result.add(this.<V>decodeValue(value));
        }
        return result;
    }

    public List<byte[]> encodeParameters(Collection<?> values) {
        List<byte[]> result = new ArrayList<byte[]>();
        for (Object value : values) {
            result.add(encodeValue(value));
        }
        return result;
    }

    /**
     * Redis keeps no null, so neither do its collections.
     */
    public void checkValue(Object value) {
        if (value == null) {
            throw new NullPointerException("Redis collections hold no null");
        }
    }

    public List<byte[]> toNamesBytesList(String name) {
        // Gives the key of another name under the same prefix, without this object's kind segment,
        // as a one-element key list for eval.
        return Collections.singletonList(encodeString(prefixName(keyPrefix, name)));
    }

    /**
     * Runs the action on a pooled connection and gives the connection back.
     */
    protected <T> T execute(Function<FineJedis, T> action) {
        FineJedis jedis = pool.getResource();
        // The finally block returns the connection even when the action or Redis throws.
        try {
            return action.apply(jedis);
        } finally {
            jedis.close();
        }
    }

    public Object eval(byte[] script, List<byte[]> keys, List<byte[]> args) {
        return execute(jedis -> jedis.eval(script, keys, args));
    }

    public Object eval(byte[] script, int keyCount, byte[]... params) {
        return execute(jedis -> jedis.eval(script, keyCount, params));
    }

    public byte[] get(byte[] key) {
        return execute(jedis -> jedis.get(key));
    }

    public String hget(String key, String field) {
        return execute(jedis -> jedis.hget(key, field));
    }

    public Long rpush(byte[] key, byte[]... values) {
        return execute(jedis -> jedis.rpush(key, values));
    }

    public Long scard(byte[] key) {
        return execute(jedis -> jedis.scard(key));
    }

    public boolean sismember(byte[] key, byte[] member) {
        // A null reply counts as not a member.
        return Boolean.TRUE.equals(execute(jedis -> jedis.sismember(key, member)));
    }

    public Long sadd(byte[] key, byte[]... members) {
        return execute(jedis -> jedis.sadd(key, members));
    }

    public Long srem(byte[] key, byte[]... members) {
        return execute(jedis -> jedis.srem(key, members));
    }

    public Set<byte[]> smembers(byte[] key) {
        return execute(jedis -> jedis.smembers(key));
    }

    public ScanResult<byte[]> sscan(byte[] key, byte[] cursor, ScanParams params) {
        return execute(jedis -> jedis.sscan(key, cursor, params));
    }

    /**
     * Deletes this object's key; true when there was one.
     */
    public boolean delete() {
        // DEL gives the number of keys removed, which is 0 or 1 here.
        return execute(jedis -> jedis.del(nameBytes)) > 0;
    }

    public RedisCollectionsClient getCollectionsClient() {
        return client;
    }

    public FineJedisPool getPool() {
        return pool;
    }

    public String getName() {
        return name;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public RedisCollectionConfig getConfig() {
        return client.getConfig();
    }

    /**
     * Reads a reply of Redis as T, with a default for nil.
     */
    public abstract static class Convertor<T> {

        private final T fallback;

        Convertor(T fallback) {
            this.fallback = fallback;
        }

        public T convert(Object value) {
            return convert(value, fallback);
        }

        public T convert(Object value, T defaultValue) {
            // nil becomes the default. A byte[] reply is read as UTF-8 text and any other reply,
            // such as a Long, goes through String.valueOf, so both reach from as the same text.
            if (value == null) {
                return defaultValue;
            }
            if (value instanceof byte[]) {
                return from(new String((byte[]) value, StandardCharsets.UTF_8));
            }
            return from(String.valueOf(value));
        }

        abstract T from(String value);
    }
}
