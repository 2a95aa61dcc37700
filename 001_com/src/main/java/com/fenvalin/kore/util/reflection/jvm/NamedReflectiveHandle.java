package com.fenvalin.kore.util.reflection.jvm;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Interface for getting a list of possible names for a specific reflective handle.
 */
public interface NamedReflectiveHandle {
    /**
     * Get a list of possible names that can retrieve this handle.
     *
     * @return the list of possible names.
     */
    @Nonnull Set<String> getPossibleNames();
}
