package com.fenvalin.kore.topexpansion.object;

import com.fenvalin.kore.FactionsKore;
import com.fenvalin.kore.topexpansion.feature.FactionsTopFeature;

import java.util.Objects;

public class TimedLong implements Comparable<TimedLong> {
    /** The completion status of the value. */
    private transient boolean valueCompleted = false;
    /** The time placed in millis, in system time. */
    private long timePlacedMillis;
    /** The value that is being given. */
    private final long value;
    /** The time in millis that the full value of this long will be placed at. */
    private long fullValueAtMillis;

    /**
     * Gets the current value of this value.
     *
     * Using a formula from progressive-value in factions top, this method calculates the progressive value
     * based on the time that's given to it and where it currently is relative to the time that is needed
     * before completion.
     *
     * @return The current value of this timed long.
     */
    public double getCurrentValue() {
        FactionsTopFeature topFeature = FactionsKore.get().getFeature(FactionsTopFeature.class);
        //For lazy caching of value
        if (valueCompleted)
            return getValue();
        // A delay of zero or less makes this frame 0, so any elapsed time of zero or more
        // completes at once.
        long totalTimeFrame = fullValueAtMillis - timePlacedMillis;
        //If it's not completed, and we're using static values
        //then we want to set the time elapsed to a time where the system would be allowing changes since
        //if we weren't doing this, the timed longs would be on different percentages depending on how long they had
        //been around BEFORE the static values cycle begun. (this way, we keep them all locked at one percentage throughout the static values duration)
        long timeElapsed = (topFeature.isValuesAreStatic() ? topFeature.getRecalculationFinishMillis() : System.currentTimeMillis()) - timePlacedMillis;
        // Once complete, the flag short-circuits later calls. It is transient, so it is not
        // serialized and is worked out again after loading.
        if (timeElapsed >= totalTimeFrame) {
            valueCompleted = true;
            return getValue();
        }
        //Progressive value
        double percentage = (double) timeElapsed / totalTimeFrame;
        //If it's almost completed, let's complete it early
        if (percentage >= 0.999) {
            valueCompleted = true;
            return getValue();
        }
        try {
            return topFeature.getBuiltProgressiveValueFormula()
                    .setVariable("value", getValue())
                    .setVariable("percentage", percentage)
                    .evaluate();
        } catch (IllegalArgumentException exc) {
            FactionsKore.get().getLogger().warning("FactionsTop Failed to parse formula.");
            // If the formula fails, the value grows linearly instead: 0.25 of 100,000 gives
            // 25,000.
            return percentage * value;
        }
    }

    /**
     * A delay of zero or less means the full value counts from the moment of placing.
     */
    public TimedLong(long placedAt, long value, long delay) {
        timePlacedMillis = placedAt;
        this.value = value;
        if (delay <= 0)
            fullValueAtMillis = this.timePlacedMillis;
        else
            fullValueAtMillis = this.timePlacedMillis + delay;
    }

    /**
     * Sets the completion of the long
     * @param completionRatio The completion ratio.
     */
    public void setCompletion(double completionRatio) {
        //Makes sure the class doesnt think the value is complete if it isn't.
        if (completionRatio < 1)
            valueCompleted = false;
        FactionsTopFeature feature = FactionsKore.get().getFeature(FactionsTopFeature.class);
        long timeToCompletion = feature.getProgressMillis();
        //Possible but could cause an error, default values to it being complete
        if (timeToCompletion <= 0) {
            // With no progress window, the value is treated as complete and the timestamps are
            // left as they were.
            valueCompleted = true;
            return;
        }
        //Calculates the borrowed millis and remaining millis.
        long pastMillis = (long)(completionRatio * timeToCompletion);
        // Example: ratio 0.5 over 3,600,000 ms moves placement 1,800,000 ms back and completion
        // 1,800,000 ms ahead. A ratio above 1 puts completion in the past, so the next read
        // completes.
        long futureMillis = (long)((1 - completionRatio) * timeToCompletion);
        //Sets relevant values.
        long now = System.currentTimeMillis();
        // Both timestamps change here, so equals and hashCode change too.
        this.timePlacedMillis = now - pastMillis;
        this.fullValueAtMillis = now + futureMillis;
    }

    @Override
    public int compareTo(TimedLong o) {
        // The order depends on the clock, so a sorted order can go stale as values progress.
        Double currentVal = o.getCurrentValue();
        Double thisVal = getCurrentValue();
        return thisVal.compareTo(currentVal);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimedLong timedLong = (TimedLong) o;
        return timePlacedMillis == timedLong.timePlacedMillis && fullValueAtMillis == timedLong.fullValueAtMillis && Double.compare(timedLong.value, value) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timePlacedMillis, fullValueAtMillis, value);
    }

    public long getTimePlacedMillis() {
        return timePlacedMillis;
    }

    public long getValue() {
        return value;
    }

    public long getFullValueAtMillis() {
        return fullValueAtMillis;
    }
}
