package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;

/**
 * A way to be allowed to read paid editions. Each change is posted as "KGAuthChangeNotification"
 * with the provider, the type of change, the product and the store's receipt.
 */
public abstract class Authorisation {
    public static final String ChangeNotification = "KGAuthChangeNotification";

    public enum ChangeType {
        purchase, subscribe, login, logout
    }

    public abstract String name();

    protected void postChange(ChangeType type, String identifier, Object extra) {
        Dictionary userInfo = new Dictionary();
        userInfo.setObject(name(), "provider");
        userInfo.setObject(type, "type");
        userInfo.setObject(identifier, "identifier");
        userInfo.setObject(extra, "extra");
        NotificationCenter.postNotificationName(ChangeNotification, this, userInfo);
    }
}
