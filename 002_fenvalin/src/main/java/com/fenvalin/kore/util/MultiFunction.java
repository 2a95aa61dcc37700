package com.fenvalin.kore.util;

/**
 * Represents a function that takes in two arguments and returns a value.
 *
 * @param <P1> the first parameter
 * @param <P2> the second parameter
 * @param <R> the returned value type
 */
public interface MultiFunction<P1, P2, R> {
    /**
     * Applies this function with the specified arguments.
     *
     * @param p1 the first parameter
     * @param p2 the second parameter
     * @return the returned value
     */
    R apply(P1 p1, P2 p2);
}
