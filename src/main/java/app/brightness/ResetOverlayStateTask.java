/*
 * Resets the activity's currentBrightness to -1 and immediately calls applyBrightnessSettings, so
 * the settings are reapplied from that value rather than from the brightness stored before.
 */
package app.brightness;

import net.alnolor.nightscreen.ui.FullscreenActivity;

/**
 * Runnable to reset the overlay brightness to its default.
 */
public final class ResetOverlayStateTask implements Runnable {
    public final FullscreenActivity activity;

    @Override
    public final void run() {
        FullscreenActivity activity = this.activity;
        activity.currentBrightness = -1;
        activity.applyBrightnessSettings();
    }

    public ResetOverlayStateTask(FullscreenActivity activity) {
        this.activity = activity;
    }
}
