/*
 * Holds the outcome of comparing one subject, such as the jar sums, between the calibration node
 * and this node; FineConsistenceDetector fills it with "OK" or "<subject> differ".
 */
package com.fr.cluster.core.consistence;

import com.fr.cluster.core.ClusterNode;

import java.io.Serializable;

/**
 * Whether a node's data agrees with the calibration node's, with a message saying why not.
 */
public class ConsistentMessage implements Serializable {

    private final ClusterNode calibration;
    private final ClusterNode self;
    /**
     * Correctness and message can still be set after construction, but the two nodes cannot.
     */
    private boolean correct;
    private String message;

    public ConsistentMessage(ClusterNode calibration, ClusterNode self, boolean correct, String message) {
        this.calibration = calibration;
        this.self = self;
        this.correct = correct;
        this.message = message;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
