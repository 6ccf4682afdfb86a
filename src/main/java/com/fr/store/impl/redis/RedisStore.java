/*
 * Keeps values in Redis hashes, one hash per prefixed table name, with optional expiry and alias
 * grouping. A save serializes the value first, then in one transaction resource writes it, drops
 * the key's earlier expire entry and alias links through unlink, links the new aliases both ways
 * and records "time#activeTime" in a shared expire hash. A read checks that hash, returns null
 * once the time is past and otherwise moves the time to now, so expiry slides with each access. A
 * daemon thread started by the constructor purges expired entries and their links at a fixed
 * interval, and clean() stops it by interrupting it.
 */
package com.fr.store.impl.redis;

import com.fr.general.log.MessageFormatter;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.transform.FunctionRecorder;
import com.fr.serialization.Serializer;
import com.fr.stable.StringUtils;
import com.fr.stable.serialize.SerializationUtils;
import com.fr.store.CleanCapable;
import com.fr.store.Converter;
import com.fr.store.StateProcessor;
import com.fr.store.StorageStatistics;
import com.fr.store.access.AccessActionCallback;
import com.fr.store.access.ResourceHolder;
import com.fr.store.impl.AbstractStore;
import com.fr.store.impl.TransactionResource;
import com.fr.store.impl.redis.accessor.FineJedis;
import com.fr.store.impl.redis.accessor.FineJedisTransaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * normal store with redis
 */
@FunctionRecorder
public class RedisStore extends AbstractStore implements CleanCapable, StorageStatistics {
	/**
	 * Base name of the one hash that holds all expire entries; it gets the same table prefix as
	 * the value hashes.
	 */
	private final static String EXPIRE_KEY_TABLE = "expire_key_table";
	/**
	 * Joins a decorated table name and a key, e.g. "p_users" and "42" give "p_users^42", which is
	 * both the expire hash field and the name of the key's set of alias keys.
	 */
	private static final String TABLE_KEY_SEPARATOR = "^";
	/**
	 * Joins a decorated table name and an alias into the name of the alias set, e.g.
	 * "p_users~admin".
	 */
	private static final String TABLE_ALIAS_SEPARATOR = "~";
	private static final String TIME_SEPARATOR = "#";
	/**
	 * Any activeTime of zero or less stores no expire entry, so this value and the 0 passed by the
	 * converter save both mean that the key never expires.
	 */
	private final static Long NO_EXPIRED = -1L;

	/**
	 * The field initializer creates the thread before the constructor body runs, but the thread is
	 * only started once the interval has been set.
	 */
	private CleanThread cleanThread = new CleanThread(RedisStore.class.getName() + " clean Thread");
	private String tableNamePrefix;
	/**
	 * The time in milliseconds that the clean thread sleeps between purges.
	 */
	private int expireStateRemoveInterval;

	/**
	 * stops the background clean thread
	 */
	@Override
	public void clean() {
		if (!cleanThread.isInterrupted()) {
			cleanThread.interrupt();
		}
	}

	/**
	 * Counts every field in the table's hash, including expired entries that the clean thread has
	 * not yet removed.
	 */
	@Override
	public long getCount(final String tableName) {
		return RedisTemplate.getInstance().execute(new AccessActionCallback<Long>() {
			@Override
			public Long doInServer(ResourceHolder holder) {
				return ((FineJedis) holder.getResource()).hlen(decorationTableName(tableName));
			}
		});
	}

	@Override
	public void save(String tableName, String key, Object value) throws Exception {
		doSave(tableName, key, value, null, null, NO_EXPIRED);
	}

	@Override
	public void save(String tableName, String key, Object value, Serializer serializer) throws Exception {
		doSave(tableName, key, value, serializer, null, NO_EXPIRED);
	}

	@Override
	public void save(String tableName, String key, Object value, long activeTime) throws Exception {
		doSave(tableName, key, value, null, null, activeTime);
	}

	@Override
	public void save(String tableName, String key, Object value, Serializer serializer, long activeTime) throws Exception {
		doSave(tableName, key, value, serializer, null, activeTime);
	}

	@Override
	public void delete(final String tableName, final String key) {
		// The same string names the key's expire entry and its set of alias keys, so both are
		// removed through it.
		final String expireKey = concat(decorationTableName(tableName), TABLE_KEY_SEPARATOR, key);
		RedisTemplate.getInstance().executeFindWhenTransaction(new AccessActionCallback<Void>() {
			@Override
			public Void doInServer(ResourceHolder holder) {
				TransactionResource resource = (TransactionResource) holder.getResource();
				FineJedisTransaction tx = resource.getTransaction();
				FineJedis jedis = resource.getClient();
				tx.hdel(getUnicode(decorationTableName(tableName)), getUnicode(key));
				unlink(tx, jedis, expireKey);
				return null;
			}
		});
	}

	/**
	 * Queues the removal of a key's expire time and of its links to and from its alias sets.
	 */
	private void unlink(FineJedisTransaction tx, FineJedis jedis, String expireKey) {
		tx.hdel(getExpireKeyTableName(), expireKey);
		// The member set is read through the plain client, not the transaction, because the
		// transaction only queues commands and runs them at exec, so a read queued there would not
		// return its result in time.
		Set<String> membership = jedis.smembers(expireKey);
		if (membership != null && membership.size() > 0) {
			for (String k : membership) {
				tx.srem(k, expireKey);
			}
		}
		tx.del(expireKey);
	}

	@Override
	public void deleteAlias(final String tableName, final String alias) {
		final String tableAliasKey = concat(decorationTableName(tableName), TABLE_ALIAS_SEPARATOR, alias);
		final Set<String> keys = RedisTemplate.getInstance().execute(new AccessActionCallback<Set<String>>() {
			@Override
			public Set<String> doInServer(ResourceHolder holder) {
				return ((FineJedis) holder.getResource()).smembers(tableAliasKey);
			}
		});
		if (keys == null) {
			return;
		}
		RedisTemplate.getInstance().executeFindWhenTransaction(new AccessActionCallback<Void>() {
			@Override
			public Void doInServer(ResourceHolder holder) {
				TransactionResource resource = (TransactionResource) holder.getResource();
				FineJedisTransaction tx = resource.getTransaction();
				FineJedis jedis = resource.getClient();
				for (String k : keys) {
					// Members of an alias set are expire keys such as "p_users^42", so the text
					// after the first '^' is the original key, "42".
					String oldKey = k.split("\\^")[1];
					String expireKey = concat(decorationTableName(tableName), TABLE_KEY_SEPARATOR, oldKey);
					tx.hdel(getUnicode(decorationTableName(tableName)), getUnicode(oldKey));
					unlink(tx, jedis, expireKey);
				}
				return null;
			}
		});
	}

	@Override
	public void save(String tableName, String key, Object value, Converter converter) throws Exception {
		// Passing 0 fails the activeTime > 0 check in doSave, so values saved this way never
		// expire.
		save(tableName, key, value, converter, 0);
	}

	@Override
	public void save(String tableName, String key, Object value, Converter converter,
						long activeTime) throws Exception {
		doSave(tableName, key, value, null, converter, activeTime);
	}

	/**
	 * The value is serialized and its aliases are computed before any connection is taken, so a
	 * failure in either leaves Redis untouched.
	 */
	private void doSave(final String tableName, final String key, final Object value,
					 final Serializer serializer, final Converter converter, final long activeTime)
			throws Exception {
		//to byte
		final byte[] write = writeObject(value, serializer);
		//alias set with object
		final String[] alias = converter != null ? converter.createAlias(value) : null;

		RedisTemplate.getInstance().executeFindWhenTransaction(new AccessActionCallback<Void>() {
			@Override
			public Void doInServer(ResourceHolder holder) {
				TransactionResource resource = (TransactionResource) holder.getResource();
				FineJedisTransaction tx = resource.getTransaction();
				//put the value into the table, then link aliases and record the expire time
				tx.hset(getUnicode(decorationTableName(tableName)), getUnicode(key), write);
				String expireKey = concat(decorationTableName(tableName), TABLE_KEY_SEPARATOR, key);
				// The expire time and alias links of an earlier save of the key go, as in delete.
				unlink(tx, resource.getClient(), expireKey);
				if (alias != null && alias.length > 0) {
					for (String s : alias) {
						String aliasKey = concat(decorationTableName(tableName), TABLE_ALIAS_SEPARATOR, s);
						// Links go both ways: the alias set lists the key for getAlias, and the
						// key's own set lists the alias so that unlink can remove the key from
						// each alias set.
						tx.sadd(aliasKey, expireKey);
						tx.sadd(expireKey, aliasKey);
					}
				}
				// The entry stores the save time and the lifetime, e.g. "1700000000000#5000",
				// which get and the clean thread split on '#'.
				if (activeTime > 0) {
					FineLoggerFactory.getLogger().debug("table {},key {},value {}", getExpireKeyTableName(), concat(decorationTableName(tableName),
							TABLE_KEY_SEPARATOR, key), concat(String.valueOf(System.currentTimeMillis()),
							TIME_SEPARATOR, String.valueOf(activeTime)));
					tx.hset(getExpireKeyTableName(), concat(decorationTableName(tableName),
							TABLE_KEY_SEPARATOR, key), concat(String.valueOf(System.currentTimeMillis()),
							TIME_SEPARATOR, String.valueOf(activeTime)));
				}
				return null;
			}
		});
	}

	@Override
	public List<Object> getAlias(final String tableName, String alias) throws Exception {
		final String tableAliasKey = concat(decorationTableName(tableName), TABLE_ALIAS_SEPARATOR, alias);
		Set<String> set = RedisTemplate.getInstance().execute(new AccessActionCallback<Set<String>>() {

			@Override
			public Set<String> doInServer(ResourceHolder holder) {
				return ((FineJedis) holder.getResource()).smembers(tableAliasKey);
			}
		});
		List<Object> list = new LinkedList<Object>();
		if (set != null) {
			for (String relation : set) {
				// A member without '^' would throw here; the key is read back through get, so
				// expired or missing values are skipped and not returned.
				String key = relation.split("\\^")[1];
				Object obj = get(tableName, key);
				if (obj != null) {
					list.add(obj);
				}
			}
		}
		return list;
	}


	@Override
	public Object get(final String tableName, final String key, final Serializer serializer) throws Exception {
		final String expireKey = concat(decorationTableName(tableName), TABLE_KEY_SEPARATOR, key);
		return RedisTemplate.getInstance().executeFindWhenTransaction(new AccessActionCallback<Object>() {
			@Override
			public Object doInServer(ResourceHolder holder) {
				TransactionResource resource = (TransactionResource) holder.getResource();
				FineJedis jedis = resource.getClient();
				// Without an expire entry the key is permanent and is read directly.
				String expireValue = jedis.hget(getExpireKeyTableName(), expireKey);
				if (expireValue == null) {
					byte[] resultBytes = jedis.hget(getUnicode(decorationTableName(tableName)), getUnicode(key));
					if (resultBytes != null) {
						try {
							return readObject(resultBytes, serializer);
						} catch (Exception e) {
							return null;
						}
					} else {
						return null;
					}
				}
				String[] vs = expireValue.split(TIME_SEPARATOR);
				long updateTime = Long.parseLong(vs[0]);
				long activeTime = Long.parseLong(vs[1]);
				long now = System.currentTimeMillis();
				// Example: a save time of 1000 with an activeTime of 500 read at now = 1600 gives
				// 1600 > 1500, so null is returned; the stale entry stays until the clean thread
				// removes it.
				if (now > updateTime + activeTime) {
					FineLoggerFactory.getLogger().debug("now: {},accessTime: {},activeTime: {}", now, updateTime,
							activeTime);
					return null;
				} else {
					FineJedisTransaction tx = resource.getTransaction();
					FineLoggerFactory.getLogger().debug("update table:{},key:{},value:{}", getExpireKeyTableName(),
							expireKey, concat(String.valueOf(now), TIME_SEPARATOR, vs[1]));
					// Only the time part is renewed, keeping the original lifetime, so each read
					// pushes the expiry forward by activeTime.
					tx.hset(getExpireKeyTableName(), expireKey, concat(String.valueOf(now), TIME_SEPARATOR, vs[1]));
					byte[] resultBytes = jedis.hget(getUnicode(decorationTableName(tableName)), getUnicode(key));
					if (resultBytes != null) {
						try {
							// A value that cannot be deserialized is reported as missing (null),
							// not as an error.
							return readObject(resultBytes, serializer);
						} catch (Exception e) {
							return null;
						}
					} else {
						return null;
					}
				}
			}
		});
	}

	@Override
	public Object get(String tableName, String key) throws Exception {
		return get(tableName, key, null);
	}

	private byte[] writeObject(Object value) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// The cast throws ClassCastException for a value that does not implement Serializable.
		SerializationUtils.serialize((Serializable) value, outputStream);
		return outputStream.toByteArray();
	}

	private byte[] writeObject(Object value, Serializer serializer) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		if (serializer != null) {
			try {
				serializer.serialize(value, outputStream);
				return outputStream.toByteArray();
			} catch (Exception e) {
				// A failing custom serializer is logged and the default serialization is used,
				// which readObject with a serializer can still read back.
				FineLoggerFactory.getLogger().error("error serializer redis obj by serializer {},user default serializer", serializer.getClass());
			}
		}
		return writeObject(value);
	}

	@Override
	public Set<String> groupOfSameAlias(String tableName, String alias) throws Exception {
		String finalTableName = decorationTableName(tableName);
		return getMembers(finalTableName, concat(finalTableName, TABLE_ALIAS_SEPARATOR, alias));
	}

	@Override
	public Set<String> aliasesOfKey(String tableName, String key) throws Exception {
		String finalTableName = decorationTableName(tableName);
		return getMembers(finalTableName, concat(finalTableName, TABLE_KEY_SEPARATOR, key));
	}

	@Override
	public void clear(final String tableName) {
		// Each key's expire entry and alias links go as in delete, not just the value hash.
		Set<byte[]> keys = RedisTemplate.getInstance().execute(holder ->
				((FineJedis) holder.getResource()).hgetAll(getUnicode(decorationTableName(tableName))).keySet());
		// Each key goes through delete, in its own transaction resource, so its expire entry and
		// alias links are removed too; only then is the hash itself deleted.
		for (byte[] key : keys) {
			delete(tableName, new String(key, StandardCharsets.UTF_8));
		}
		RedisTemplate.getInstance().executeWithTransaction(new AccessActionCallback<Void>() {

			@Override
			public Void doInServer(ResourceHolder holder) {
				FineJedisTransaction tx = (FineJedisTransaction) holder.getResource();
				tx.del(decorationTableName(tableName));
				return null;
			}
		});
	}

	@Override
	public Map<String, Object> getAllTableEntries(final String tableName) {
		Map<byte[], byte[]> hashMap = RedisTemplate.getInstance().execute(new AccessActionCallback<Map<byte[], byte[]>>() {

			@Override
			public Map<byte[], byte[]> doInServer(ResourceHolder holder) {
				FineJedis jedis = (FineJedis) holder.getResource();
				return jedis.hgetAll(getUnicode(decorationTableName(tableName)));
			}
		});
		// Values here are read with the default deserialization only; a value written with a
		// custom serializer turns the whole call into an IllegalArgumentException.
		if (hashMap == null || hashMap.isEmpty()) {
			return new HashMap<String, Object>();
		}
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			for (Map.Entry<byte[], byte[]> entry : hashMap.entrySet()) {
				map.put(new String(entry.getKey(), "UTF-8"), readObject(entry.getValue()));
			}
			return map;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("unknown charset");
		} catch (Exception e) {
			throw new IllegalArgumentException("unsupport object bytes");
		}
	}

	@Override
	public void restart() {
		// With an empty prefix the KEYS pattern would be "*" and the script would delete every key
		// in the Redis database, so nothing is done.
		if (StringUtils.isEmpty(this.tableNamePrefix)) {
			return;
		}
		RedisTemplate.getInstance().execute(new AccessActionCallback<Map<String, String>>() {
			@Override
			public Map<String, String> doInServer(ResourceHolder holder) {

				FineJedis jedis = (FineJedis) holder.getResource();
				// The Lua script deletes every key whose name starts with the prefix in one
				// server-side call; failures are logged and not thrown.
				String script = MessageFormatter.format("local t1=redis.call('KEYS','{}*')\n" +
						"for k,v in pairs(t1) do\n" +
						"redis.call('del',v)\n" +
						"end", tableNamePrefix).getMessage();
				try {
					jedis.eval(script, 0);
				} catch (Throwable e) {
					FineLoggerFactory.getLogger().error(e.getMessage(), e);
				}
				return null;
			}
		});
	}

	private Set<String> getMembers(final String tableName, final String tableKey) {
		Set<String> set = RedisTemplate.getInstance().execute(new AccessActionCallback<Set<String>>() {

			@Override
			public Set<String> doInServer(ResourceHolder holder) {
				return ((FineJedis) holder.getResource()).smembers(tableKey);
			}
		});
		Set<String> relation = new HashSet<String>();
		if (set != null) {
			for (String key : set) {
				// Strips the decorated table name and the single separator character, e.g. table
				// "p_users" and member "p_users~admin" give "admin", or "p_users^42" gives "42".
				relation.add(key.substring(tableName.length() + 1)); //1 for the separator
			}
		}
		return relation;
	}

	private byte[] getUnicode(String key) {
		// Keys and table names are sent as UTF-8 bytes, so a null is rejected here before any
		// command is queued.
		if (key == null) {
			throw new IllegalArgumentException("key cannot be null");
		}
		try {
			return key.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("unknown charset");
		}
	}

	private String concat(String... oriStr) {
		StringBuilder sb = new StringBuilder();
		for (String tmp : oriStr) {
			sb.append(tmp);
		}
		return sb.toString();
	}

	private Object readObject(byte[] bytes) throws Exception {
		return SerializationUtils.deserialize(bytes);
	}

	/**
	 * Reads as writeObject wrote: with the serializer, or by default where there is none or it
	 * failed on write.
	 */
	private Object readObject(byte[] bytes, Serializer serializer) throws Exception {
		if (serializer != null) {
			try {
				return serializer.deserialize(new ByteArrayInputStream(bytes));
			} catch (Exception e) {
				// written by the default serializer, which writeObject falls back to
			}
		}
		return readObject(bytes);
	}

	private String decorationTableName(String originName) {
		return concat(getTableNamePrefix(), originName);
	}

	private String getExpireKeyTableName() {
		return decorationTableName(EXPIRE_KEY_TABLE);
	}

	/**
	 * Runs removeExpireState at each interval until interrupted; it is a daemon thread, so it does
	 * not keep the JVM alive.
	 */
	private class CleanThread extends Thread implements StateProcessor {
		public CleanThread(String name) {
			super(name);
			setDaemon(true);
		}

		@Override
		public void removeExpireState() {
			final Map<String, String> keysTodelete = RedisTemplate.getInstance().execute(new AccessActionCallback<Map<String, String>>() {

				@Override
				public Map<String, String> doInServer(ResourceHolder holder) {
					FineJedis jedis = (FineJedis) holder.getResource();
					return jedis.hgetAll(getExpireKeyTableName());
				}
			});
			// The snapshot of the expire hash is taken before the transaction resource is opened;
			// entries added after it wait for the next round.
			if (keysTodelete == null || keysTodelete.size() == 0) {
				return;
			}
			RedisTemplate.getInstance().executeFindWhenTransaction(new AccessActionCallback<Void>() {
				@Override
				public Void doInServer(ResourceHolder holder) {
					TransactionResource resource = (TransactionResource) holder.getResource();
					FineJedisTransaction tx = resource.getTransaction();
					FineJedis jedis = resource.getClient();
					for (Map.Entry<String, String> entry :
							keysTodelete.entrySet()) {
						String updateTime = entry.getValue();
						if (updateTime != null) {
							String[] value = updateTime.split(TIME_SEPARATOR);
							if (value.length == 2) {
								long accessTime = Long.parseLong(value[0]);
								long activeTime = Long.parseLong(value[1]);
								if (System.currentTimeMillis() > (accessTime + activeTime)) {
									String key = entry.getKey();
									// Fields have the form "p_users^42"; the first part is already
									// the decorated hash name, so it is used as is, and fields
									// whose split does not give exactly two parts are skipped.
									String[] realKey = key.split("\\^");
									if (realKey.length == 2) {
										String table = realKey[0];
										String id = realKey[1];
										// Removes the value, its expire entry, its membership in
										// each alias set and its own alias set, the same steps
										// that unlink performs.
										tx.hdel(getUnicode(table), getUnicode(id));
										tx.hdel(getExpireKeyTableName(), key);
										Set<String> membership = jedis.smembers(key);
										if (membership != null) {
											for (String k : membership) {
												tx.srem(k, key);
											}
										}
										tx.del(key);
									}
								}
							}
						}
					}
					return null;
				}
			});
		}

		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(expireStateRemoveInterval);
					removeExpireState();
				} catch (InterruptedException e) {
					// An interrupt during the sleep, as sent by clean(), ends the loop; any other
					// Throwable is ignored so that one failed purge does not stop the thread.
					break;
				} catch (Throwable e) {
				}
			}
		}
	}

	public RedisStore(String tableNamePrefix, int expireStateRemoveInterval) {
		this.tableNamePrefix = tableNamePrefix;
		this.expireStateRemoveInterval = expireStateRemoveInterval;
		// Started last so that the thread reads the interval assigned just above.
		cleanThread.start();
	}

	public String getTableNamePrefix() {
		return tableNamePrefix;
	}
}
