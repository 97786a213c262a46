/*
 * Runs the activity's checkPermissions on whatever thread or handler executes this task, so
 * permission checks can be posted or scheduled.
 */
package app.brightness;

import net.alnolor.nightscreen.ui.FullscreenActivity;

/**
 * Runnable to refresh the permission checks.
 */
public final class RefreshTask implements Runnable {
    public final FullscreenActivity activity;

    @Override
    public final void run() {
        FullscreenActivity activity = this.activity;
        activity.checkPermissions();
    }

    public RefreshTask(FullscreenActivity activity) {
        this.activity = activity;
    }
}
