package com.altero.pugpig.app;

/**
 * A screen whose view is a plain FrameLayout, told when it has appeared.
 */
public class StandardViewController extends AppCompatViewController {
    @Override
    protected void onPostResume() {
        super.onPostResume();
        viewDidAppear();
    }

    public void viewDidAppear() {
    }
}
