/*
 * Holds two fixed references of any types; without equals or hashCode, pairs compare by identity.
 */
package com.fenvalin.kore.util;

/**
 * Two values kept together.
 */
public class Pair<A, B> {
    private final A a;
    private final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }

    public B getB() {
        return b;
    }
}
