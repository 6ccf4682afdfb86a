/*
 * Typed JPA static metamodel for the QuartzJobTriggers entity, letting criteria queries refer to
 * its attributes through these fields instead of string names. The persistence provider fills each
 * volatile static field when the metamodel is initialised, so they stay null until then. Time
 * columns are typed as BigInteger, job data as a raw byte array, and priority and misfire
 * instruction as Integer.
 */
package com.fr.scheduler.quartz.entity;

import com.fr.third.javax.persistence.metamodel.SingularAttribute;
import com.fr.third.javax.persistence.metamodel.StaticMetamodel;

import java.math.BigInteger;

@StaticMetamodel(value = QuartzJobTriggers.class)
public abstract class QuartzJobTriggers_ {

    public static volatile SingularAttribute<QuartzJobTriggers, String> scheduleName;
    public static volatile SingularAttribute<QuartzJobTriggers, String> jobName;
    /**
     * The fire, start and end times are BigInteger attributes, so criteria comparisons on them
     * order numerically rather than as date types.
     */
    public static volatile SingularAttribute<QuartzJobTriggers, BigInteger> prevFireTime;
    public static volatile SingularAttribute<QuartzJobTriggers, String> triggerState;
    public static volatile SingularAttribute<QuartzJobTriggers, byte[]> jobData;
    public static volatile SingularAttribute<QuartzJobTriggers, String> triggerName;
    public static volatile SingularAttribute<QuartzJobTriggers, BigInteger> nextFireTime;
    public static volatile SingularAttribute<QuartzJobTriggers, String> description;
    public static volatile SingularAttribute<QuartzJobTriggers, String> jobGroup;
    public static volatile SingularAttribute<QuartzJobTriggers, Integer> priority;
    public static volatile SingularAttribute<QuartzJobTriggers, String> calendarName;
    public static volatile SingularAttribute<QuartzJobTriggers, String> triggerGroup;
    public static volatile SingularAttribute<QuartzJobTriggers, Integer> misfireInstr;
    public static volatile SingularAttribute<QuartzJobTriggers, BigInteger> startTime;
    public static volatile SingularAttribute<QuartzJobTriggers, String> triggerType;
    public static volatile SingularAttribute<QuartzJobTriggers, BigInteger> endTime;

}
