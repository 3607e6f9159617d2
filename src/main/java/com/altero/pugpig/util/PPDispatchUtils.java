package com.altero.pugpig.util;

public class PPDispatchUtils {
    /**
     * Cancels any pending request for the same target and selector, then schedules this one, so a
     * burst of requests ends in one call.
     */
    public static void performNewSelectorAfterDelay(Object target, String selector, Object arg, double delaySeconds) {
        Dispatch.cancelRequests(target, selector, arg, true);
        Dispatch.performSelectorAfterDelay(target, selector, arg, delaySeconds);
    }
}
