package com.altero.pugpig.app;

import android.content.Context;

/**
 * A screen of the app.
 */
public interface ViewController {
    Context getContext();
}
