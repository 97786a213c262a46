/*
 * A static entry point the activity calls for a tap outside the panel, which tests can mock to
 * count its calls.
 */
package net.alnolor.nightscreen.ui;

import timber.log.Timber;

/**
 * Takes the taps that land outside the control panel. There is no screen for it to act on, so the
 * tap is only logged.
 */
public final class OutsideClickHandler {

    public static void handle() {
        Timber.d("Tap outside the control panel");
    }
}
