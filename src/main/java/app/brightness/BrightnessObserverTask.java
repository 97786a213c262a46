/*
 * Subscribes the activity's brightnessObserver to changes in the system screen_brightness setting.
 */
package app.brightness;

import android.net.Uri;
import android.provider.Settings;
import net.alnolor.nightscreen.ui.FullscreenActivity;

/**
 * Runnable to register the screen brightness content observer.
 */
public final class BrightnessObserverTask implements Runnable {
    public final FullscreenActivity activity;

    @Override
    public final void run() {
        FullscreenActivity activity = this.activity;
        Uri uriFor = Settings.System.getUriFor("screen_brightness");
        // Passing false means the observer is notified only for this exact URI, not for URIs
        // beneath it. The resolver keeps the registration until it is unregistered.
        activity.getContentResolver().registerContentObserver(uriFor, false, activity.brightnessObserver);
    }

    public BrightnessObserverTask(FullscreenActivity activity) {
        this.activity = activity;
    }
}
