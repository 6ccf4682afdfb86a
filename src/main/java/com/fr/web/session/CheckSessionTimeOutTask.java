/*
 * A delayed job that closes one session and records it as timed out. It sits in a DelayQueue
 * ordered by absolute execute time, and it is identified by session ID alone, whatever its time.
 */
package com.fr.web.session;

import com.fr.stable.AssistUtils;
import com.fr.web.core.SessionPoolManager;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class CheckSessionTimeOutTask implements Delayed, Runnable {

    private String sessionID;

    private long executeTime;


    public CheckSessionTimeOutTask(String sessionID, long executeTime) {
        this.sessionID = sessionID;
        // The constructor takes a delay in milliseconds and stores the absolute due time, whereas
        // setExecuteTime expects an absolute time.
        this.executeTime = System.currentTimeMillis() + executeTime;
    }


    @Override
    public long getDelay(TimeUnit unit) {
        // Becomes zero or negative once the task is due, which is when DelayQueue releases it.
        return unit.convert(executeTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }


    @Override
    public int compareTo(Delayed o) {
        // Expects the queue to hold only tasks of this class; any other Delayed would fail the
        // cast.
        CheckSessionTimeOutTask taskFollow = (CheckSessionTimeOutTask) o;
        if (this.executeTime < taskFollow.getExecuteTime()) {
            return -1;
        } else if (this.executeTime == taskFollow.getExecuteTime()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void run() {
        SessionPoolManager.closeSession(sessionID);
        //记录过期session
        TimeoutSessionRecorder.addLifecycleEndSession(sessionID);
    }


    @Override
    public int hashCode() {
        return AssistUtils.hashCode(sessionID);
    }

    @Override
    public boolean equals(Object obj) {
        // Two tasks for the same session are equal whatever their times, which lets queue.remove
        // find an older queued task for that session.
        return obj instanceof CheckSessionTimeOutTask && AssistUtils.equals(this.sessionID, ((CheckSessionTimeOutTask) obj).sessionID);
    }

    public String getSessionID() {
        return sessionID;
    }

    public long getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(long executeTime) {
        this.executeTime = executeTime;
    }
}
