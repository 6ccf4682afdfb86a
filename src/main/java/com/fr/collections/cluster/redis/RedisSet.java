/*
 * A Set whose contents live in one Redis set at nameBytes. Single-element operations and bulk add
 * and remove map directly to SCARD, SISMEMBER, SADD and SREM, while containsAll and retainAll run
 * server-side scripts. Values pass through checkValue and encodeValue before reaching Redis and
 * come back through decodeValue. Iteration pages through the set with SSCAN cursors, and toArray
 * loads it whole with SMEMBERS.
 */
package com.fr.collections.cluster.redis;

import com.fr.collections.api.FineSet;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.store.impl.redis.accessor.FineJedisPool;
import com.fr.third.redis.clients.jedis.ScanParams;
import com.fr.third.redis.clients.jedis.ScanResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Redis based implementation of Set.
 *
 * @param <V> the type of elements maintained by this set
 */
public class RedisSet<V> extends RedisObject implements FineSet<V> {
    public RedisSet(String name, RedisCollectionsClient client, FineJedisPool pool) {
        super(name, client, pool);
    }


    @Override
    public int size() {
        return INT_CONVERTOR.convert(scard(nameBytes));
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean contains(Object o) {
        checkValue(o);

        // Membership is tested on the encoded bytes, so two values match only when their encodings
        // are byte-for-byte equal, not by equals().
        return sismember(nameBytes, encodeValue(o));
    }

    @Override
    public Iterator<V> iterator() {
        return new RedisBaseIterator<V>() {
            @Override
            protected ScanResult<byte[]> iterator(long nextCursor) {

                ScanParams params = new ScanParams();

                /**
                 * scan 10 items per call
                 * 还可以用 params.match(pattern)
                 */
                params.count(10);

                // Each page is one SSCAN from the given cursor; COUNT 10 is only a hint to Redis
                // about page size.
                return sscan(nameBytes, encodeLongParameter(nextCursor), params);
            }


            @Override
            protected void remove(byte[] key) {
                // Removal goes through the outer remove, so the scanned bytes are decoded and then
                // encoded again.
                RedisSet.this.remove(getValue(key));
            }

            @Override
            protected V getValue(byte[] key) {
                return decodeValue(key);
            }


        };
    }

    @Override
    public Object[] toArray() {
        // Snapshot of the whole set, loaded into memory in one SMEMBERS call.
        return getAll().toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return getAll().toArray(a);
    }

    @Override
    public boolean add(V v) {
        checkValue(v);

        // SADD replies with the number of members actually added, 0 or 1 here, which is converted
        // to the boolean result.
        return BOOLEAN_CONVERTOR.convert(sadd(nameBytes, encodeValue(v)));
    }

    @Override
    public boolean remove(Object o) {
        checkValue(o);

        return BOOLEAN_CONVERTOR.convert(srem(nameBytes, encodeValue(o)));
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        checkValue(c);


        // An empty collection is trivially contained, so no script is run.
        if (c.isEmpty()) {
            return true;
        }

        // Script arguments: the first entry is a temporary key name built from name and
        // "redis_set_temp", followed by each encoded value, hence capacity c.size() + 1. The set's
        // own name goes as the script key.
        List<byte[]> keys = new ArrayList<byte[]>(c.size() + 1);

        keys.add(encodeString(suffixName(name, "redis_set_temp")));

        for (Object obj : c) {
            keys.add(encodeValue(obj));
        }

        return BOOLEAN_CONVERTOR.convert(
                eval(encodeString(getScriptById("setContainsAll")),
                        toNamesBytesList(name),
                        keys));
    }

    @Override
    public boolean addAll(Collection<? extends V> c) {
        checkValue(c);

        if (c.isEmpty()) {
            return true;
        }

        // All values go in one SADD, and the result is true when at least one member was new.
        return MORE_THAN_ZERO.convert(
                sadd(nameBytes, encodeParameters(c).toArray(new byte[0][0]))
        );

    }

    @Override
    public boolean retainAll(Collection<?> c) {
        checkValue(c);
        if (c.isEmpty()) {
            // Retaining nothing means deleting the whole set, and delete's result is returned.
            return delete();
        }
        List<byte[]> keys = new ArrayList<byte[]>(c.size() + 1);
        keys.add(encodeString(suffixName(name, "redis_set_temp")));
        for (Object o : c) {
            keys.add(encodeValue(o));
        }

        return BOOLEAN_CONVERTOR.convert(
                eval(encodeString(getScriptById("setRetainAll")),
                        toNamesBytesList(name),
                        keys));
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        checkValue(c);
        if (c.isEmpty()) {
            // An empty collection removes nothing, so the answer is false without calling Redis.
            return false;
        }
        return MORE_THAN_ZERO.convert(
                srem(nameBytes, encodeParameters(c).toArray(new byte[0][0]))
        );
    }

    @Override
    public void clear() {
        delete();
    }

    /**
     *
     * @return all values in the set
     */
    private List<V> getAll() {
        return decodeValues(smembers(nameBytes));
    }
}
