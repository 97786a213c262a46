package app.brightness;

import kotlin.jvm.internal.Intrinsics;
import net.alnolor.nightscreen.ui.FullscreenActivity;

/**
 * Runnable to reset the brightnessUpdating flag.
 */
public final class ResetFlagTask implements Runnable {
    public final FullscreenActivity activity;

    @Override
    public final void run() {
        FullscreenActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        // Plain field write, so it only takes effect if this runs on the same thread that reads
        // the flag.
        activity.brightnessUpdating = false;
    }

    public ResetFlagTask(FullscreenActivity activity) {
        this.activity = activity;
    }
}
