package com.fr.store.impl;

import com.fr.store.impl.redis.accessor.FineJedis;
import com.fr.store.impl.redis.accessor.FineJedisPool;
import com.fr.store.impl.redis.accessor.FineJedisTransaction;

/**
 * Lazily borrows up to two pooled connections, one plain and one in MULTI; close returns both.
 */
public class TransactionResource {

    private FineJedisTransaction transaction;
    private FineJedis transClient;

    private FineJedis client;
    private FineJedisPool pool;

    public TransactionResource(FineJedisPool pool) {
        this.pool = pool;
    }

    public FineJedis getClient() {
        if (client != null) {
            return client;
        }
        client = pool.getResource();
        return client;
    }

    public FineJedisTransaction getTransaction() {
        if (transaction != null) {
            return transaction;
        }
        transClient = pool.getResource();
        transaction = transClient.multi();
        return transaction;
    }

    /**
     * Each step has its own try, so one failure does not skip releasing the rest. A failed exec is
     * thrown once both connections are back.
     */
    public void close() {
        RuntimeException failed = null;
        if (client != null) {
            try {
                client.close();
            } catch (Exception e) {

            }
        }
        if (transaction != null) {
            try {
                // Queued commands are run here, not discarded. exec must precede closing
                // transClient, which carries the transaction.
                transaction.exec();
            } catch (RuntimeException e) {
                failed = e;
            }
        }
        if (transClient != null) {
            try {
                transClient.close();
            } catch (Exception e) {

            }
        }
        if (failed != null) {
            throw failed;
        }
    }
}
