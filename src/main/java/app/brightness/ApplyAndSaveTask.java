/*
 * Applies the activity's current brightness settings, then saves the brightness progress and the
 * blue-filter checkbox state to the app's private preferences, which are named after the package.
 * It only reads state that the activity owns: brightnessProgress and binding.
 */
package app.brightness;

import android.content.Context;
import android.content.SharedPreferences;
import app.night.screen.databinding.FullscreenBinding;
import kotlin.jvm.internal.Intrinsics;
import net.alnolor.nightscreen.ui.FullscreenActivity;

/**
 * Runnable to apply settings and save them to SharedPreferences.
 */
public final class ApplyAndSaveTask implements Runnable {
    public final FullscreenActivity activity;

    @Override
    public final void run() {
        FullscreenActivity activity = this.activity;
        // Applying comes first, so the overlay still updates if the save below fails because
        // binding is missing.
        activity.applyBrightnessSettings();
        Context applicationContext = activity.getApplicationContext();
        Integer brightness = activity.brightnessProgress;
        SharedPreferences.Editor edit = applicationContext.getSharedPreferences(applicationContext.getPackageName(), 0).edit();
        // A null progress is stored as 0.
        edit.putInt("overlay_brightness_value_prefs", brightness == null ? 0 : brightness.intValue());
        edit.apply();
        Context applicationContext2 = activity.getApplicationContext();
        FullscreenBinding binding = activity.binding;
        // If binding is still unset, this throws after the brightness value has already been
        // queued for saving.
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        Boolean valueOf = Boolean.valueOf(binding.blueFilterCheckBox.isChecked());
        SharedPreferences.Editor edit2 = applicationContext2.getSharedPreferences(applicationContext2.getPackageName(), 0).edit();
        edit2.putBoolean("overlay_filter_prefs", valueOf != null ? valueOf.booleanValue() : false);
        edit2.apply();
    }

    public ApplyAndSaveTask(FullscreenActivity activity) {
        this.activity = activity;
    }
}
