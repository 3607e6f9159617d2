/*
 * A test on one object that returns true where the object passes.
 */
package com.altero.pugpig.util;

public interface Predicate<T> {
    boolean test(T object);
}
