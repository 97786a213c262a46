/*
 * Handles the return from the overlay-permission screen: it re-queries Settings.canDrawOverlays
 * into the activity's canDrawOverlays field, then refreshes the activity's views.
 */
package app.brightness;

import android.provider.Settings;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import net.alnolor.nightscreen.ui.FullscreenActivity;

/**
 * Re-reads the draw-over-apps permission when the settings screen returns and triggers a view update.
 */
public final class OverlayPermissionListener implements ActivityResultCallback {
    public final FullscreenActivity activity;

    @Override
    public final void onActivityResult(Object obj) {
        FullscreenActivity activity = this.activity;
        ActivityResult result = (ActivityResult) obj;
        // The permission is read fresh from the system, so the stored flag matches the user's
        // choice however the settings screen was closed.
        activity.canDrawOverlays = Settings.canDrawOverlays(activity);
        activity.updateViewVisibility();
    }

    public OverlayPermissionListener(FullscreenActivity activity) {
        this.activity = activity;
    }
}
