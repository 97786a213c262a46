/*
 * Handles the return from the system write-settings screen: it re-queries Settings.System.canWrite
 * into canWriteSettings, then refreshes the activity's views.
 */
package app.brightness;

import android.provider.Settings;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import net.alnolor.nightscreen.ui.FullscreenActivity;

/**
 * Re-reads the write-settings permission when the settings screen returns and triggers a view update.
 */
public final class WriteSettingsListener implements ActivityResultCallback {
    public final FullscreenActivity activity;

    @Override
    public final void onActivityResult(Object obj) {
        FullscreenActivity activity = this.activity;
        ActivityResult result = (ActivityResult) obj;
        // The flag is set before the refresh call, so that call reads the permission as just
        // granted or revoked.
        activity.canWriteSettings = Settings.System.canWrite(activity.getApplicationContext());
        activity.updateViewVisibility();
    }

    public WriteSettingsListener(FullscreenActivity activity) {
        this.activity = activity;
    }
}
