package app.brightness;

import kotlin.jvm.internal.Intrinsics;
import net.alnolor.nightscreen.ui.FullscreenActivity;

/**
 * Runnable to reset the overlay brightness to its default.
 */
public final class ResetOverlayStateTask implements Runnable {
    public final FullscreenActivity activity;

    @Override
    public final void run() {
        FullscreenActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        // Must be assigned before applyBrightnessSettings runs, which reads the value.
        activity.currentBrightness = -1;
        activity.applyBrightnessSettings();
    }

    public ResetOverlayStateTask(FullscreenActivity activity) {
        this.activity = activity;
    }
}
