/*
 * Fixture for FineAnalyzerTest: the class-level @EnableMetrics opts the class into
 * instrumentation, @Metrics marks the methods to time, one of which always throws, and send
 * returns whatever the private @Track method record builds.
 */
package com.fr.record.analyzer;

@EnableMetrics
public class MeteredService {

    @Metrics
    public void slow(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    @Metrics
    public void fail() {
        throw new IllegalStateException("failed");
    }

    public Object send(final String to) {
        return record(to);
    }

    /**
     * Private, like the mail manager's record method.
     */
    @Track
    private Object record(final String to) {
        // The anonymous object's toString gives "sent to " plus the recipient, which the test
        // compares.
        return new Object() {
            @Override
            public String toString() {
                return "sent to " + to;
            }
        };
    }
}
