/*
 * Acquires and releases locks on Redis through RedisTemplate callbacks. Each callback receives a
 * ResourceHolder whose resource is a FineJedis, or a FineJedisTransaction for transactional runs.
 */
package com.fr.store.impl.redis;

import com.fr.plugin.transform.FunctionRecorder;
import com.fr.stable.serialize.SerializationUtils;
import com.fr.store.access.AccessActionCallback;
import com.fr.store.access.ResourceHolder;
import com.fr.store.impl.AbstractLock;
import com.fr.store.impl.redis.accessor.FineJedis;
import com.fr.store.impl.redis.accessor.FineJedisTransaction;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

@FunctionRecorder
public class RedisLock extends AbstractLock{

    @Override
    public boolean setIfNotExist(final String lockName, final String key, final Object value) {
        // Passes a timeout of 0. The overload below uses only key and value, so the Redis key is
        // the bytes of key and lockName does not affect it.
        return setIfNotExist(lockName, key, value, 0L);
    }

    private boolean setIfNotExist(final String lockName, final String key, final Object value, long timeout) {
        return RedisTemplate.getInstance().execute(new AccessActionCallback<Boolean>() {
            @Override
            public Boolean doInServer(ResourceHolder holder) {
                FineJedis resource = (FineJedis) holder.getResource();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Uses Java serialization of value; a value that is not Serializable fails the
                // cast with ClassCastException.
                SerializationUtils.serialize((Serializable) value, bos);
                // key.getBytes uses the platform default charset, and a positive setnx reply
                // counts as the lock being acquired.
                return resource.setnx(key.getBytes(), bos.toByteArray()) > 0;
            }
        });

    }
    @Override
    public boolean deleteLock(final String lockName, final String key) {
        return RedisTemplate.getInstance().executeWithTransaction(new AccessActionCallback<Boolean>() {

            @Override
            public Boolean doInServer(ResourceHolder holder) {
                FineJedisTransaction resource = (FineJedisTransaction) holder.getResource();
                // Any failure in del is rethrown as an unchecked exception; otherwise true is
                // returned whether or not the key existed.
                try {
                    resource.del(key.getBytes());
                } catch (Exception e) {
                    throw new RuntimeException("redis del failed", e);
                }
                return true;
            }
        });
    }

}
