package com.fr.scheduler.listener;

import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.ScheduleJobManager;
import com.fr.stable.collections.combination.Pair;
import com.fr.third.v2.org.quartz.JobExecutionContext;
import com.fr.third.v2.org.quartz.JobExecutionException;
import com.fr.third.v2.org.quartz.JobListener;

/**
 * Single Quartz job listener that fans each job event out to the listeners registered with
 * ScheduleJobManager, each behind its own filter.
 */
public class FineJobListener implements JobListener {

    /**
     * Get the name of the <code>JobListener</code>.
     */
    @Override
    public String getName() {
        // Quartz keys job listeners by name, so this name must differ from any other job listener
        // added to the same scheduler.
        return "logger";
    }

    /**
     * Called when a job is about to be executed; logs it and notifies every
     * registered listener whose filter accepts the context.
     */
    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        FineLoggerFactory.getLogger().debug("Schedule job will be executed: {}", context.getJobDetail().getKey().getName());
        // The list is fetched on every event, so listeners registered later still get the next
        // event. A listener that throws stops the rest of the loop.
        for (Pair<JobListener, ScheduleJobListenerFilter> listenerPair : ScheduleJobManager.getInstance().getJobListeners()) {
            if (listenerPair.getSecond().accept(context)) {
                listenerPair.getFirst().jobToBeExecuted(context);
            }
        }
    }

    /**
     * Called when a job's execution has been vetoed; logs it and notifies every
     * registered listener whose filter accepts the context.
     */
    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
        FineLoggerFactory.getLogger().debug("Schedule job has been vetoed: {}", context.getJobDetail().getKey().getName());
        for (Pair<JobListener, ScheduleJobListenerFilter> listenerPair : ScheduleJobManager.getInstance().getJobListeners()) {
            if (listenerPair.getSecond().accept(context)) {
                listenerPair.getFirst().jobExecutionVetoed(context);
            }
        }
    }

    /**
     * Called when a job has been executed; logs it and notifies every
     * registered listener whose filter accepts the context.
     */
    @Override
    public void jobWasExecuted(JobExecutionContext context,
                               JobExecutionException jobException) {
        FineLoggerFactory.getLogger().debug("Schedule job was executed: {}", context.getJobDetail().getKey().getName());
        for (Pair<JobListener, ScheduleJobListenerFilter> listenerPair : ScheduleJobManager.getInstance().getJobListeners()) {
            if (listenerPair.getSecond().accept(context)) {
                // The job's exception is passed through unchanged and is null when the job
                // finished without throwing.
                listenerPair.getFirst().jobWasExecuted(context, jobException);
            }
        }
    }
}
