/*
 * Handles a stop broadcast: it logs the stop, records OVERLAY_STATE_DISABLED under
 * overlay_state_prefs, and stops DrawOverAppsService.
 */
package net.alnolor.nightscreen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import timber.log.Timber;

import net.alnolor.nightscreen.service.DrawOverAppsService;

/**
 * Broadcast Receiver to handle stop action.
 */
public final class AlarmStopReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.i("OVERLAY stopped");
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), 0).edit();
        editor.putString("overlay_state_prefs", "OVERLAY_STATE_DISABLED");
        // The state is queued for saving before the service stops, so anything reading the
        // preferences afterward sees the overlay as disabled.
        editor.apply();
        context.stopService(new Intent(context, DrawOverAppsService.class));
    }
}
