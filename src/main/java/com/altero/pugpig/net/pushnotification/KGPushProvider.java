package com.altero.pugpig.net.pushnotification;

/**
 * A push messaging service that the app registers with.
 */
public interface KGPushProvider {
    void register();
}
