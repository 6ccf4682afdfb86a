/*
 * Hands Redis connections to store callbacks through a single shared instance. execute lends a
 * pooled connection, executeWithTransaction wraps the callback in a MULTI opened on such a
 * connection and calls exec after it, and executeFindWhenTransaction passes a TransactionResource
 * built on the pool. Each method releases what it borrowed in a finally block, so a throwing
 * callback still returns its connection.
 */
package com.fr.store.impl.redis;

import com.fr.store.access.AccessActionCallback;
import com.fr.store.access.ResourceHolder;
import com.fr.store.impl.TransactionResource;
import com.fr.store.impl.redis.accessor.FineJedis;
import com.fr.store.impl.redis.accessor.FineJedisPool;
import com.fr.store.impl.redis.accessor.FineJedisTransaction;

/**
 * runs callbacks against pooled redis connections, optionally inside a transaction
 */
public class RedisTemplate {
	private static RedisTemplate redisTemplate = new RedisTemplate();

	private RedisTemplate() {
	}

	public static RedisTemplate getInstance() {
		return redisTemplate;
	}

	public <T> T execute(AccessActionCallback<T> action) {
		// Every call borrows a fresh connection and closes it in the finally block, so callbacks
		// must not keep the resource after doInServer returns.
		final FineJedis jedis = FineJedisPool.getPool().getResource();
		if (jedis == null) {
			throw new RuntimeException("Redis pool connection error");
		}
		try {
			return action.doInServer(new ResourceHolder() {
				@Override
				public Object getResource() {
					return jedis;
				}
			});
		} finally {
			jedis.close();
		}
	}

	<T> T executeWithTransaction(AccessActionCallback<T> action) {
		FineJedis jedis = FineJedisPool.getPool().getResource();
		if (jedis == null) {
			throw new RuntimeException("Redis pool connection error");
		}
		try {
			final FineJedisTransaction transaction = jedis.multi();
			T result = action.doInServer(new ResourceHolder() {
				@Override
				public Object getResource() {
					return transaction;
				}
			});
			// Queued commands only run here; if the callback throws, exec is skipped and the
			// connection is closed with nothing run.
			transaction.exec();
			return result;
		} finally {
			jedis.close();
		}
	}

	<T> T executeFindWhenTransaction(AccessActionCallback<T> action) {
		final TransactionResource resource = new TransactionResource(FineJedisPool.getPool());
		try {
			return action.doInServer(new ResourceHolder() {
				@Override
				public Object getResource() {
					return resource;
				}
			});
		} finally {
			// The resource is closed even when the callback throws; the callbacks in RedisStore
			// take both the transaction and the plain client from it.
			resource.close();
		}
	}

	public void close() {
		// Closes the shared pool, after which every method of this class borrows from that closed
		// pool.
		FineJedisPool.getPool().close();
	}
}
