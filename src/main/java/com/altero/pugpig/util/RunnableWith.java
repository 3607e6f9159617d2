/*
 * A callback that takes one value of type T and returns nothing.
 */
package com.altero.pugpig.util;

public interface RunnableWith<T> {
    void run(T object);
}
