/*
 * Saves the activity's brightness progress and blue-filter checkbox state to the app's private
 * preferences, which are named after the package, without applying anything to the overlay. Each
 * value goes through its own editor and apply(), so the two writes are queued separately.
 */
package app.brightness;

import android.content.Context;
import android.content.SharedPreferences;
import app.night.screen.databinding.FullscreenBinding;
import kotlin.jvm.internal.Intrinsics;
import net.alnolor.nightscreen.ui.FullscreenActivity;

/**
 * Runnable to save the current brightness and filter settings.
 */
public final class SaveSettingsTask implements Runnable {
    public final FullscreenActivity activity;

    @Override
    public final void run() {
        FullscreenActivity activity = this.activity;
        Context applicationContext = activity.getApplicationContext();
        Integer brightness = activity.brightnessProgress;
        SharedPreferences.Editor edit = applicationContext.getSharedPreferences(applicationContext.getPackageName(), 0).edit();
        // A null progress is stored as 0, so a later reader cannot tell an unset value from zero.
        edit.putInt("overlay_brightness_value_prefs", brightness == null ? 0 : brightness.intValue());
        edit.apply();
        Context applicationContext2 = activity.getApplicationContext();
        FullscreenBinding binding = activity.binding;
        // If binding is unset, this throws after the brightness write is already queued, so the
        // filter flag keeps its old value.
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        Boolean valueOf = Boolean.valueOf(binding.blueFilterCheckBox.isChecked());
        SharedPreferences.Editor edit2 = applicationContext2.getSharedPreferences(applicationContext2.getPackageName(), 0).edit();
        edit2.putBoolean("overlay_filter_prefs", valueOf != null ? valueOf.booleanValue() : false);
        edit2.apply();
    }

    public SaveSettingsTask(FullscreenActivity activity) {
        this.activity = activity;
    }
}
