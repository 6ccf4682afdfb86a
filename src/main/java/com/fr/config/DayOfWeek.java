package com.fr.config;

/**
 * Days of the week, in the order of java.util.Calendar.
 */
public enum DayOfWeek {
    SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
}
