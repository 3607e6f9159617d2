package com.altero.pugpig.util;

/**
 * Classes named in the configuration: a simple name is looked up in the default package, a
 * dotted name as it stands.
 */
public class PPCustomClassHelper {
    /**
     * Null for a null, unknown or unsuitable name.
     */
    public static Class<?> classFromName(String className, String defaultPackage, Class<?> requiredSuperclass) {
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        String name = className.trim();
        try {
            Class<?> cls = Class.forName(name.contains(".") ? name : defaultPackage + "." + name);
            return requiredSuperclass.isAssignableFrom(cls) ? cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * A new instance through the no-argument constructor, or null.
     */
    public static <T> T instanceFromName(String className, String defaultPackage, Class<T> requiredSuperclass) {
        Class<?> cls = classFromName(className, defaultPackage, requiredSuperclass);
        if (cls == null) {
            return null;
        }
        try {
            return requiredSuperclass.cast(cls.newInstance());
        } catch (Exception e) {
            PPLog.Log("PPCustomClassHelper: cannot create %s: %s", cls.getName(), e);
            return null;
        }
    }
}
