/*
 * Runs each screen as an activity with hooks named like a view controller's. onCreate sets the
 * content view, records the orientation and then either lets a ViewLauncher's callback run init or
 * calls init directly. viewDidLoad follows in onPostCreate, after any subclass onCreate has
 * finished. Resume and pause bracket viewWillAppear and viewWillDisappear, configuration changes
 * become a will/did rotation pair, and back presses go to an optional handler first.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A screen as an activity, with a view-controller life cycle: init, then viewDidLoad once the
 * subclass's onCreate has run, viewWillAppear and viewWillDisappear on each resume and pause,
 * viewDidUnload on destroy. A screen started through a ViewLauncher gets its arguments first.
 */
public class AppCompatViewController extends AppCompatActivity implements ViewController {
    /**
     * Returns true when it has consumed the back press; the default back behaviour is then
     * skipped.
     */
    public interface OnBackPressedHandler {
        boolean hasHandledBackPress();
    }

    private final int layoutResID;
    private OnBackPressedHandler onBackPressedHandler;
    /**
     * Last orientation seen, as an ActivityInfo.SCREEN_ORIENTATION_* value, kept so that
     * didRotateFromInterfaceOrientation can be given the one before a change.
     */
    private int orientation;

    public AppCompatViewController() {
        this(0);
    }

    public AppCompatViewController(int layoutResID) {
        this.layoutResID = layoutResID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A layout id of 0 means no layout: an empty FrameLayout becomes the content, so view()
        // still finds a root.
        if (layoutResID != 0) {
            setContentView(layoutResID);
        } else {
            setContentView(new FrameLayout(this));
        }
        orientation = Application.orientation();
        // initialise returns true only when the launcher brought an onInit callback, which then
        // owns the call to init(); otherwise init() runs here, after any initWith method the
        // launcher applied.
        if (!ViewLauncher.initialise(this)) {
            init();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        viewDidLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewWillAppear();
    }

    @Override
    protected void onPause() {
        viewWillDisappear();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        viewDidUnload();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int previous = orientation;
        orientation = Application.orientation();
        // Will gets the new orientation and did gets the old one, so portrait to landscape gives
        // will(LANDSCAPE) then did(PORTRAIT). Both fire on any configuration change the activity
        // handles, even when the orientation stays the same.
        willRotateToInterfaceOrientation(orientation);
        super.onConfigurationChanged(newConfig);
        didRotateFromInterfaceOrientation(previous);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        didReceiveMemoryWarning();
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedHandler == null || !onBackPressedHandler.hasHandledBackPress()) {
            super.onBackPressed();
        }
    }

    public void init() {
    }

    public void viewDidLoad() {
    }

    public void viewDidUnload() {
    }

    public void viewWillAppear() {
    }

    public void viewWillDisappear() {
    }

    /**
     * Orientations are ActivityInfo.SCREEN_ORIENTATION_* values.
     */
    public void willRotateToInterfaceOrientation(int orientation) {
    }

    public void didRotateFromInterfaceOrientation(int orientation) {
    }

    public void didReceiveMemoryWarning() {
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * The root of the content.
     */
    public ViewGroup view() {
        // Returns the content frame's first child when that child is a ViewGroup, such as an
        // inflated layout's root; a root that is not a group, or an empty frame, yields the
        // content frame itself.
        ViewGroup content = findViewById(android.R.id.content);
        View root = content.getChildCount() > 0 ? content.getChildAt(0) : null;
        return root instanceof ViewGroup ? (ViewGroup) root : content;
    }

    public void presentViewController(ViewLauncher launcher) {
        launcher.launch(this);
    }

    public void dismissViewController() {
        finish();
    }

    public void setOnBackPressedHandler(OnBackPressedHandler handler) {
        onBackPressedHandler = handler;
    }
}
