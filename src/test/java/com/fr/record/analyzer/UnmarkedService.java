/*
 * Test helper whose only method, marked with Metrics, sleeps for the given number of milliseconds.
 */
package com.fr.record.analyzer;

public class UnmarkedService {

    @Metrics
    public void slow(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
