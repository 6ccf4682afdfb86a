/*
 * Carries what is needed to register one job, filled through the nested Builder and read through
 * getters. The Builder writes into a single shell instance, so build returns that same object
 * every time. Setter calls made on the builder after build still change the shell already handed
 * out. Nothing is checked or defaulted: unset fields stay null, and cleanExist stays false.
 */
package com.fr.scheduler.job;

import com.fr.third.v2.org.quartz.JobDataMap;
import com.fr.third.v2.org.quartz.Trigger;

import java.util.List;
import java.util.Map;

/**
 * What ScheduleJobManager needs to add one job: its key, class, description, data and triggers.
 */
public class FineScheduleJobShell {

    private String name;
    private String group;
    private String jobDescription;
    private Class<? extends FineScheduleJob> clazz;
    /**
     * One trigger and a list of triggers are both kept as given; this class neither picks between
     * them nor merges them.
     */
    private Trigger trigger;
    private List<Trigger> triggers;
    /**
     * jobInformation and jobDataMap are separate holders of job data, each stored by reference as
     * passed in.
     */
    private Map<String, Object> jobInformation;
    private JobDataMap jobDataMap;
    private boolean cleanExist;

    /**
     * Private, so shells come only from newBuilder.
     */
    private FineScheduleJobShell() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public Class<? extends FineScheduleJob> getClazz() {
        return clazz;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public Map<String, Object> getJobInformation() {
        return jobInformation;
    }

    public JobDataMap getJobDataMap() {
        return jobDataMap;
    }

    /**
     * Whether a job stored under the same name and group is removed first.
     */
    public boolean isCleanExist() {
        return cleanExist;
    }

    public static class Builder {

        /**
         * One shell per builder, created up front; each setter returns the builder so calls can be
         * chained.
         */
        private final FineScheduleJobShell shell = new FineScheduleJobShell();

        public Builder name(String name) {
            shell.name = name;
            return this;
        }

        public Builder group(String group) {
            shell.group = group;
            return this;
        }

        public Builder jobDescription(String jobDescription) {
            shell.jobDescription = jobDescription;
            return this;
        }

        public Builder clazz(Class<? extends FineScheduleJob> clazz) {
            shell.clazz = clazz;
            return this;
        }

        public Builder trigger(Trigger trigger) {
            shell.trigger = trigger;
            return this;
        }

        public Builder triggers(List<Trigger> triggers) {
            shell.triggers = triggers;
            return this;
        }

        public Builder jobInformation(Map<String, Object> jobInformation) {
            shell.jobInformation = jobInformation;
            return this;
        }

        public Builder jobDataMap(JobDataMap jobDataMap) {
            shell.jobDataMap = jobDataMap;
            return this;
        }

        public Builder cleanExist(boolean cleanExist) {
            shell.cleanExist = cleanExist;
            return this;
        }

        public FineScheduleJobShell build() {
            return shell;
        }
    }
}
