/*
 * Passes live objects, which an intent cannot carry, to a new activity. launch parks the launcher
 * in a static map under a fresh id and puts only that id in the intent. When the activity's
 * onCreate calls initialise, the launcher is taken out of the map, its arguments go to the first
 * fitting public initWith method, and its onInit callback runs if set. After a process restart the
 * map is empty, and the screen starts as if it had been launched plainly.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;

import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Starts a screen with live arguments: they are handed to the screen's initialiser whose
 * parameters take them, then the onInit callback runs, which calls init() itself.
 */
public class ViewLauncher {
    private static final String EXTRA_LAUNCHER = "ViewLauncher";
    /**
     * Every read and write synchronizes on this map, and the same lock guards nextId.
     */
    private static final HashMap<Integer, ViewLauncher> launching = new HashMap<>();
    private static int nextId;

    private final Class<?> controllerClass;
    private final Object[] args;
    private RunnableWith<ViewController> onInit;

    private ViewLauncher(Class<?> controllerClass, Object[] args) {
        this.controllerClass = controllerClass;
        this.args = args;
    }

    public static ViewLauncher launcherForClass(Class<?> controllerClass, Object... args) {
        return new ViewLauncher(controllerClass, args);
    }

    public ViewLauncher onInit(RunnableWith<ViewController> callback) {
        onInit = callback;
        return this;
    }

    void launch(Context context) {
        int id;
        synchronized (launching) {
            id = nextId++;
            launching.put(id, this);
        }
        context.startActivity(new Intent(context, controllerClass).putExtra(EXTRA_LAUNCHER, id));
    }

    /**
     * Applies the launcher the activity was started with, if any; true when its callback has
     * taken over the call of init().
     */
    static boolean initialise(AppCompatViewController controller) {
        Intent intent = controller.getIntent();
        if (intent == null || !intent.hasExtra(EXTRA_LAUNCHER)) {
            return false;
        }
        ViewLauncher launcher;
        synchronized (launching) {
            // remove rather than get, so each launcher applies once. An activity recreated from
            // the same intent, after a rotation for instance, finds nothing here and falls back to
            // plain init().
            launcher = launching.remove(intent.getIntExtra(EXTRA_LAUNCHER, -1));
        }
        if (launcher == null) {
            return false;
        }
        Method initialiser = launcher.initialiserFor(controller.getClass());
        if (initialiser != null) {
            try {
                initialiser.invoke(controller, launcher.args);
            } catch (Exception e) {
                // Any failure, including an exception thrown inside the initialiser, is rethrown
                // unchecked and fails the activity's onCreate.
                throw new RuntimeException(e);
            }
        }
        // Without a callback, the controller calls init() itself after the initialiser has run.
        if (launcher.onInit == null) {
            return false;
        }
        launcher.onInit.run(controller);
        return true;
    }

    private Method initialiserFor(Class<?> cls) {
        // getMethods covers public and inherited methods in no set order, so when two initialisers
        // fit, which one runs is not fixed.
        for (Method method : cls.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (!method.getName().startsWith("initWith") || params.length != args.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < params.length && fits; i++) {
                // A null argument fits any reference type. A primitive parameter never fits,
                // because isInstance is false for primitive classes, so passing 3 needs an Integer
                // parameter, not an int.
                fits = args[i] == null ? !params[i].isPrimitive() : params[i].isInstance(args[i]);
            }
            if (fits) {
                return method;
            }
        }
        return null;
    }
}
