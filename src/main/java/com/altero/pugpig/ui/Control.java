package com.altero.pugpig.ui;

import com.altero.pugpig.util.Dispatch;

import java.util.ArrayList;

/**
 * A view that sends control events (bit masks) to target methods named by a string.
 */
public interface Control {
    void addActionForControlEvents(Object target, String action, int controlEvents);

    void removeActionForControlEvents(Object target, String action, int controlEvents);

    void sendActionsForControlEvents(int controlEvents);

    /**
     * The actions of one control. A target method takes the sender or nothing, at any visibility,
     * and is called at once, for every registration whose mask shares a bit with the event.
     */
    class EventManager {
        private static class Action {
            final Object target;
            final String action;
            final int events;

            Action(Object target, String action, int events) {
                this.target = target;
                this.action = action;
                this.events = events;
            }
        }

        private final ArrayList<Action> actions = new ArrayList<>();

        public EventManager(Object owner) {
        }

        public void addActionForControlEvents(Object target, String action, int events) {
            actions.add(new Action(target, action, events));
        }

        public void removeActionForControlEvents(Object target, String action, int events) {
            for (int i = actions.size() - 1; i >= 0; i--) {
                Action a = actions.get(i);
                if (a.target == target && a.action.equals(action) && (a.events & events) != 0) {
                    actions.remove(i);
                }
            }
        }

        public void sendActionsForControlEvents(int events, Object sender) {
            for (Action a : new ArrayList<>(actions)) {
                if ((a.events & events) != 0 && actions.contains(a)) {
                    Dispatch.performSelector(a.target, a.action, sender);
                }
            }
        }
    }
}
