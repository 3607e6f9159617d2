/*
 * The value handed to notification observers: a name, the object it concerns and a Dictionary of
 * details, each set once in the constructor.
 */
package com.altero.pugpig.util;

public class Notification {
    private final String name;
    private final Object object;
    private final Dictionary userInfo;

    public Notification(String name, Object object, Dictionary userInfo) {
        this.name = name;
        this.object = object;
        this.userInfo = userInfo;
    }

    public String name() {
        return name;
    }

    public Object object() {
        return object;
    }

    public Dictionary userInfo() {
        return userInfo;
    }
}
