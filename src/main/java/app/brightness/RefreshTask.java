package app.brightness;

import kotlin.jvm.internal.Intrinsics;
import net.alnolor.nightscreen.ui.FullscreenActivity;

/**
 * Runnable to refresh the permission checks.
 */
public final class RefreshTask implements Runnable {
    public final FullscreenActivity activity;

    @Override
    public final void run() {
        FullscreenActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        int state = FullscreenActivity.STATE_NONE;
        // Runs the full permission check again from the posting thread.
        activity.checkPermissions();
    }

    public RefreshTask(FullscreenActivity activity) {
        this.activity = activity;
    }
}
