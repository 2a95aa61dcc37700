package com.fenvalin.kore.util;

/**
 * Three values kept together; the fields are read and set directly.
 */
public class Triple<A, B, C> {
    public A a;
    public B b;
    public C c;

    public Triple(A a, B b, C c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
