/*
 * Writes -1 into the activity's currentBrightness, then reapplies the brightness settings. The
 * order matters because applyBrightnessSettings must run after the field already holds -1.
 */
package app.brightness;

import net.alnolor.nightscreen.ui.FullscreenActivity;

/**
 * Runnable to reset the overlay brightness to its default.
 */
public final class ResetOverlayTask implements Runnable {
    public final FullscreenActivity activity;

    @Override
    public final void run() {
        FullscreenActivity activity = this.activity;
        activity.currentBrightness = -1;
        activity.applyBrightnessSettings();
    }

    public ResetOverlayTask(FullscreenActivity activity) {
        this.activity = activity;
    }
}
