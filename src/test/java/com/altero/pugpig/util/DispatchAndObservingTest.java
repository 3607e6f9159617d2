package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DispatchAndObservingTest {
    static class Base {
        final ArrayList<Object> calls = new ArrayList<>();

        private void noArgument() {
            calls.add("none");
        }

        private void withList(ArrayList<Integer> pages) {
            calls.add(pages);
        }

        private void onNotification(Notification notification) {
            calls.add(notification.object());
        }
    }

    static class Sub extends Base {
    }

    @Test
    public void privateSuperclassMethodsAreReachedByName() {
        Sub target = new Sub();
        ArrayList<Integer> pages = new ArrayList<>(Arrays.asList(1, 2));
        Dispatch.performSelectorAfterDelay(target, "noArgument", null, 0.5);
        Dispatch.performSelectorAfterDelay(target, "withList", pages, 0);
        Dispatch.performSelectorAfterDelay(target, "noArgument", null, 1.0);
        Dispatch.cancelPreviousPerformRequestsWithSelector(target, "noArgument", null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(Arrays.<Object>asList(pages), target.calls);

        PPDispatchUtils.performNewSelectorAfterDelay(target, "withList", pages, 0.1);
        PPDispatchUtils.performNewSelectorAfterDelay(target, "withList", new ArrayList<Integer>(), 0.1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(Arrays.<Object>asList(pages, new ArrayList<Integer>()), target.calls);

        target.calls.clear();
        Object poster = new Object();
        NotificationCenter.addObserver(target, "onNotification", "Test1", null);
        NotificationCenter.addObserver(target, "noArgument", "Test2", null);
        NotificationCenter.postNotificationName("Test1", poster, null);
        NotificationCenter.postNotificationName("Test2", poster, null);
        NotificationCenter.removeObserver(target, "Test1", null);
        NotificationCenter.postNotificationName("Test1", poster, null);
        assertEquals(Arrays.asList(poster, "none"), target.calls);
    }

    public static class Owner implements Observable {
        private final ObservationManager manager = new ObservationManager(this);
        private boolean playing;

        public boolean playing() {
            return playing;
        }

        void setPlaying(boolean value) {
            willChangeValueForKey("playing");
            playing = value;
            didChangeValueForKey("playing");
        }

        @Override
        public void addObserver(Object observer, String keyPath, int options, Object context) {
            manager.addObserver(observer, keyPath, options, context);
        }

        @Override
        public void removeObserver(Object observer, String keyPath) {
            manager.removeObserver(observer, keyPath);
        }

        @Override
        public void willChangeValueForKey(String key) {
            manager.willChangeValueForKey(key);
        }

        @Override
        public void didChangeValueForKey(String key) {
            manager.didChangeValueForKey(key);
        }
    }

    public static class Observer {
        final ArrayList<Object> seen = new ArrayList<>();

        public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
            seen.add(object);
            seen.add(change.objectForKey("old"));
            seen.add(change.objectForKey("new"));
            seen.add(context);
        }
    }

    @Test
    public void keyValueObserverIsToldUntilRemoved() {
        Owner owner = new Owner();
        Observer observer = new Observer();
        owner.addObserver(observer, "playing", 3, "ctx");
        owner.setPlaying(true);
        assertEquals(4, observer.seen.size());
        assertSame(owner, observer.seen.get(0));
        assertSame(Boolean.FALSE, observer.seen.get(1));
        assertSame(Boolean.TRUE, observer.seen.get(2));
        assertEquals("ctx", observer.seen.get(3));

        owner.removeObserver(observer, "playing");
        owner.setPlaying(false);
        assertEquals(4, observer.seen.size());
    }

    @Test
    public void unknownSchemeIsAcceptedAndBadInputGivesNull() {
        assertEquals("content", URLUtils.URLWithString("pugpig://content?editionID=1").getHost());
        assertNull(URLUtils.URLWithString(""));
        assertNull(URLUtils.URLWithString("no scheme"));
    }
}
