package com.fr.intelli.record;

import com.fr.log.FineLoggerFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Where the analyzer's interceptors put their records: each is logged and the latest are kept in memory.
 */
public class MetricRegistry {

    private static final int MAX_RECORDS = 1000;

    private static final Deque<Object> RECORDS = new ArrayDeque<Object>();

    public static void submit(Object record) {
        FineLoggerFactory.getLogger().info("Metric record: {}", record);
        synchronized (RECORDS) {
            RECORDS.addLast(record);
            if (RECORDS.size() > MAX_RECORDS) {
                RECORDS.removeFirst();
            }
        }
    }

    /**
     * The kept records, oldest first.
     */
    public static List<Object> getRecords() {
        synchronized (RECORDS) {
            return new ArrayList<Object>(RECORDS);
        }
    }
}
