/*
 * Sets the activity's brightnessUpdating field to false when run. Posting this task lets the flag
 * be cleared later rather than at once.
 */
package app.brightness;

import net.alnolor.nightscreen.ui.FullscreenActivity;

/**
 * Runnable to reset the brightnessUpdating flag.
 */
public final class ResetFlagTask implements Runnable {
    public final FullscreenActivity activity;

    @Override
    public final void run() {
        FullscreenActivity activity = this.activity;
        activity.brightnessUpdating = false;
    }

    public ResetFlagTask(FullscreenActivity activity) {
        this.activity = activity;
    }
}
