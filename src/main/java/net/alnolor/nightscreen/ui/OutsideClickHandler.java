package net.alnolor.nightscreen.ui;

import logging.tree.Logger;

/**
 * Takes the taps that land outside the control panel. There is no screen for it to act on, so the
 * tap is only logged.
 */
public final class OutsideClickHandler {

    public static void handle() {
        Logger.debug("Tap outside the control panel");
    }
}
