package com.altero.pugpig.products.settings;

/**
 * What the settings list asks of the screen that holds it.
 */
public interface Callbacks {
    boolean isTwoPaneMode();

    MenuOptions menuOptions();

    void onItemSelected(String id);
}
