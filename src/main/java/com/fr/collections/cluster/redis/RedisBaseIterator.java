/*
 * Subclasses supply one SCAN page per cursor, the decoding of an element and its removal. This
 * class strings the pages together and remembers the element last returned, for remove.
 */
package com.fr.collections.cluster.redis;

import com.fr.third.redis.clients.jedis.ScanResult;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a Redis collection page by page with a SCAN cursor, until the cursor comes back to 0.
 */
public abstract class RedisBaseIterator<V> implements Iterator<V> {

    private Iterator<byte[]> page = Collections.emptyIterator();
    private long cursor;
    private boolean finished;
    private byte[] current;

    @Override
    public boolean hasNext() {
        // A page may be empty while the cursor is not yet 0, so scanning goes on until an element
        // turns up or the scan ends.
        while (!page.hasNext() && !finished) {
            ScanResult<byte[]> result = iterator(cursor);
            cursor = Long.parseLong(result.getCursor());
            finished = cursor == 0;
            page = result.getResult().iterator();
        }
        return page.hasNext();
    }

    @Override
    public V next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        current = page.next();
        return getValue(current);
    }

    @Override
    public void remove() {
        // Works once per next(): clearing current makes a second remove throw.
        if (current == null) {
            throw new IllegalStateException();
        }
        remove(current);
        current = null;
    }

    protected abstract ScanResult<byte[]> iterator(long cursor);

    protected abstract void remove(byte[] value);

    protected abstract V getValue(byte[] value);
}
