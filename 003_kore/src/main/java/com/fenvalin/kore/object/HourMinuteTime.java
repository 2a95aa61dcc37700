/*
 * Holds an hour and a minute, compared and hashed by both values, so equal times match as map or
 * set keys.
 */
package com.fenvalin.kore.object;

import java.util.Objects;

/**
 * A time of day to the minute, as in a schedule.
 */
public class HourMinuteTime {
    private int hour, minute;

    /**
     * Values are stored as given, with no range check or wrapping.
     */
    public HourMinuteTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HourMinuteTime that = (HourMinuteTime) o;
        return hour == that.hour && minute == that.minute;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal times always hash alike.
        return Objects.hash(hour, minute);
    }
}
