package com.altero.pugpig.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.altero.pugpig.util.RunnableWith;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ViewControllerTest {
    public static class Screen extends AppCompatViewController {
        final ArrayList<String> calls = new ArrayList<>();
        Object[] initialisedWith;

        public Screen() {
            setOnBackPressedHandler(new OnBackPressedHandler() {
                @Override
                public boolean hasHandledBackPress() {
                    calls.add("back");
                    return true;
                }
            });
        }

        public Object initWithNameAndCount(String name, Integer count) {
            initialisedWith = new Object[]{name, count};
            return this;
        }

        @Override public void init() { calls.add("init"); }
        @Override public void viewDidLoad() { calls.add("viewDidLoad"); }
        @Override public void viewWillAppear() { calls.add("viewWillAppear"); }
        @Override public void viewWillDisappear() { calls.add("viewWillDisappear"); }
        @Override public void viewDidUnload() { calls.add("viewDidUnload"); }
    }

    @Test
    public void lifeCycleRunsInOrderAndBackGoesToTheHandler() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        screen.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("init", "viewDidLoad", "viewWillAppear", "back", "viewWillDisappear", "viewDidUnload"), screen.calls);
    }

    @Test
    public void launcherHandsArgumentsToTheInitialiserThenRunsItsCallback() {
        Screen from = Robolectric.buildActivity(Screen.class).setup().get();
        final ArrayList<ViewController> initialised = new ArrayList<>();
        from.presentViewController(ViewLauncher.launcherForClass(Screen.class, "cover", 3).onInit(new RunnableWith<ViewController>() {
            @Override
            public void run(ViewController controller) {
                initialised.add(controller);
            }
        }));
        Intent started = shadowOf(from).getNextStartedActivity();
        Screen screen = Robolectric.buildActivity(Screen.class, started).setup().get();

        assertEquals(Arrays.<Object>asList("cover", 3), Arrays.asList(screen.initialisedWith));
        assertSame(screen, initialised.get(0));
        // The callback calls init() itself, so the screen does not.
        assertEquals(Arrays.asList("viewDidLoad", "viewWillAppear"), screen.calls);
    }
}
