/*
 * An unchecked exception whose message is always "Not implemented".
 */
package com.altero.pugpig.util;

public class NotImplementedException extends RuntimeException {
    public NotImplementedException() {
        super("Not implemented");
    }
}
