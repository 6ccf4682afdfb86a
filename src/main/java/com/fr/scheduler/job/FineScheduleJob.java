package com.fr.scheduler.job;

import com.fr.third.v2.org.quartz.Job;

/**
 * Base of the program's scheduled jobs. Quartz creates a job by its class name with the
 * no-argument constructor each time it fires, so a job keeps its state in the job data.
 */
public abstract class FineScheduleJob implements Job {
}
