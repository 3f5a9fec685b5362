/*
 * Holds two final references; create infers the types, so Pair.create("a", 1) is a Pair<String,
 * Integer>.
 */
package com.prilania.cy.tool.model;

/**
 * Two values kept together, such as a channel's key and value.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> create(F first, S second) {
        return new Pair<F, S>(first, second);
    }
}
