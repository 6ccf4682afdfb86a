/*
 * Maps each column of the trigger table to a field so the table can be queried through the
 * persistence layer. The three Id fields make a composite key, which is why the class implements
 * Serializable. The class has no getters or setters, and its only constructor is protected, for
 * the persistence provider.
 */
package com.fr.scheduler.quartz.entity;

import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Id;
import com.fr.third.javax.persistence.Lob;
import com.fr.third.javax.persistence.Table;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * A row of Quartz's trigger table, read for queries over the scheduled tasks. Quartz itself
 * writes the table; its key is the scheduler name with the trigger's name and group.
 */
@Entity
@Table(name = "QRTZ_TRIGGERS")
public class QuartzJobTriggers implements Serializable {

    @Id
    @Column(name = "SCHED_NAME")
    private String scheduleName;

    @Id
    @Column(name = "TRIGGER_NAME")
    private String triggerName;

    @Id
    @Column(name = "TRIGGER_GROUP")
    private String triggerGroup;

    @Column(name = "JOB_NAME")
    private String jobName;

    @Column(name = "JOB_GROUP")
    private String jobGroup;

    @Column(name = "DESCRIPTION")
    private String description;

    /**
     * Fire times are held as BigInteger to take the column's large integer values.
     */
    @Column(name = "NEXT_FIRE_TIME")
    private BigInteger nextFireTime;

    @Column(name = "PREV_FIRE_TIME")
    private BigInteger prevFireTime;

    @Column(name = "PRIORITY")
    private Integer priority;

    /**
     * Holds Quartz's state name for the trigger, such as WAITING or PAUSED.
     */
    @Column(name = "TRIGGER_STATE")
    private String triggerState;

    @Column(name = "TRIGGER_TYPE")
    private String triggerType;

    @Column(name = "START_TIME")
    private BigInteger startTime;

    @Column(name = "END_TIME")
    private BigInteger endTime;

    @Column(name = "CALENDAR_NAME")
    private String calendarName;

    @Column(name = "MISFIRE_INSTR")
    private Integer misfireInstr;

    /**
     * The job data column is a large binary object, mapped as raw bytes with no decoding here.
     */
    @Lob
    @Column(name = "JOB_DATA")
    private byte[] jobData;

    protected QuartzJobTriggers() {
    }
}
