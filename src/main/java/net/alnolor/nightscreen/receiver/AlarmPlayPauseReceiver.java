/*
 * On each broadcast, switches the stored overlay state between paused and active and sends a pause
 * or play broadcast for the new state. The state is kept as an enum name under overlay_state_prefs
 * in the package-named preferences.
 */
package net.alnolor.nightscreen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import app.night.screen.state.OverlayState;

/**
 * Broadcast Receiver to handle play/pause actions.
 */
public final class AlarmPlayPauseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String saved = context.getSharedPreferences(context.getPackageName(), 0).getString("overlay_state_prefs", null);
        // A missing entry counts as disabled. A stored string that names no OverlayState constant
        // makes valueOf throw.
        OverlayState state = saved == null ? OverlayState.OVERLAY_STATE_DISABLED : OverlayState.valueOf(saved);
        int ordinal = state.ordinal();
        // Only ordinals 0 and 1 are handled. Any other state leaves the preferences untouched and
        // sends nothing.
        if (ordinal == 0) {
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), 0).edit();
            String name = OverlayState.OVERLAY_STATE_PAUSED.name();
            editor.putString("overlay_state_prefs", name != null ? name : "OVERLAY_STATE_DISABLED");
            editor.apply();
            context.sendBroadcast(new Intent("net.alnolor.nightscreen.action.pause"));
        } else if (ordinal == 1) {
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), 0).edit();
            String name = OverlayState.OVERLAY_STATE_ACTIVE.name();
            editor.putString("overlay_state_prefs", name != null ? name : "OVERLAY_STATE_DISABLED");
            editor.apply();
            context.sendBroadcast(new Intent("net.alnolor.nightscreen.action.play"));
        }
    }
}
