package com.fenvalin.kore.util;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Represents a chance reference to an object as an Optional.
 */
public class ChancedReference<R> {
    private final R reference;
    private final double chance;

    /**
     * Construct a new chance reference
     *
     * @param reference the reference to give
     * @param chance The chance from 0 to 100 in which a reference may be given
     */
    public ChancedReference(R reference, double chance) {
        this.reference = reference;
        this.chance = chance;

        // The check runs after both fields are assigned, so the constructor throws for a chance of
        // zero or below. Above 100 the reference is always given.
        if(chance <= 0.0)
            throw new IllegalArgumentException("\"chance\" was " + chance + " must be > 0!");
    }

    /**
     * Get the reference that this chance reference holds. This ignores
     * the chance, if you want to respect the chance, use {@link #getOptionally()}.
     *
     * @return the reference that this chance reference may give.
     */
    public R getReference() {
        return reference;
    }

    /**
     * Get the reference that this object is holding if the chance is met.
     *
     * @return the reference that this object is holding, an empty {@link Optional} otherwise
     */
    public Optional<R> getOptionally() {
        // nextDouble() is in [0, 1), so the roll is in [0, 100). A chance of 25 passes about one
        // roll in four. Optional.of needs a non-null reference.
        if(ThreadLocalRandom.current().nextDouble() * 100.0 < this.chance)
            return Optional.of(this.reference);
        return Optional.empty();
    }
}
