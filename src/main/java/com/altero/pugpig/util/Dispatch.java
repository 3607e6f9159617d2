package com.altero.pugpig.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Queues and calls of methods named by a string. Names are found on the target's class and its
 * superclasses at any visibility; delays are in seconds and calls run on the main thread.
 */
public class Dispatch {
    private static Handler mainQueue;
    private static Handler globalQueue;
    private static final ArrayList<Request> pending = new ArrayList<>();

    private static class Request implements Runnable {
        final Object target;
        final String selector;
        final Object arg;

        Request(Object target, String selector, Object arg) {
            this.target = target;
            this.selector = selector;
            this.arg = arg;
        }

        @Override
        public void run() {
            synchronized (pending) {
                if (!pending.remove(this)) {
                    return;
                }
            }
            performSelector(target, selector, arg);
        }
    }

    public static synchronized Handler mainQueue() {
        if (mainQueue == null) {
            mainQueue = new Handler(Looper.getMainLooper());
        }
        return mainQueue;
    }

    public static synchronized Handler globalQueue(int priority) {
        if (globalQueue == null) {
            HandlerThread thread = new HandlerThread("global-queue", priority);
            thread.start();
            globalQueue = new Handler(thread.getLooper());
        }
        return globalQueue;
    }

    /**
     * The method with that name taking no argument (argType null) or one argument that accepts
     * argType, or null. With publicOnly, only public methods count.
     */
    public static Method method(Class<?> cls, String name, Class<?> argType, boolean publicOnly) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || (publicOnly && !Modifier.isPublic(m.getModifiers()))) {
                    continue;
                }
                Class<?>[] params = m.getParameterTypes();
                if (argType == null ? params.length == 0
                        : params.length == 1 && params[0].isAssignableFrom(argType)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Calls method on target with args; a null method or a failing call is logged and yields null.
     */
    public static Object invokeMethod(Method method, Object target, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            Log.log("Dispatch: %s failed: %s", method.getName(), e);
            return null;
        }
    }

    /**
     * Calls selector(arg) on target now, or selector() where arg is null or no one-argument form
     * exists. A missing method is an error; an exception the method throws passes through.
     */
    public static Object performSelector(Object target, String selector, Object arg) {
        Method m = arg != null ? method(target.getClass(), selector, arg.getClass(), false) : null;
        Object[] args = m != null ? new Object[]{arg} : new Object[0];
        if (m == null) {
            m = method(target.getClass(), selector, null, false);
        }
        if (m == null) {
            throw new IllegalArgumentException("No method " + selector + " on " + target.getClass().getName());
        }
        return call(m, target, args);
    }

    /**
     * Invokes m, passing on what it throws unchecked.
     */
    static Object call(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void performSelectorAfterDelay(Object target, String selector, Object arg, double delaySeconds) {
        Request request = new Request(target, selector, arg);
        synchronized (pending) {
            pending.add(request);
        }
        mainQueue().postDelayed(request, (long) (delaySeconds * 1000));
    }

    public static void cancelPreviousPerformRequestsWithSelector(Object target, String selector, Object arg) {
        cancelRequests(target, selector, arg, false);
    }

    /**
     * Drops the pending requests for target and selector whose argument equals arg, or any
     * argument with anyArg.
     */
    static void cancelRequests(Object target, String selector, Object arg, boolean anyArg) {
        synchronized (pending) {
            for (int i = pending.size() - 1; i >= 0; i--) {
                Request r = pending.get(i);
                if (r.target == target && r.selector.equals(selector)
                        && (anyArg || (arg == null ? r.arg == null : arg.equals(r.arg)))) {
                    pending.remove(i);
                    mainQueue().removeCallbacks(r);
                }
            }
        }
    }
}
