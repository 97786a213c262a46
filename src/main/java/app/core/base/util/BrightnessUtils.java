/*
 * Reads and writes the system screen brightness through Settings.System and builds the overlay
 * service's ongoing notification. A bar progress becomes a level through adjustBrightness, and
 * setBrightness then writes it only if it lies within 0..255, so offsets above 100 leave the
 * stored level as it was. buildNotification is called again with the paused flag whenever the
 * state changes, so the channel and the three pending intents are rebuilt on every call.
 */
package app.core.base.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import androidx.core.app.NotificationCompat;

import net.alnolor.nightscreen.R;
import net.alnolor.nightscreen.receiver.AlarmPlayPauseReceiver;
import net.alnolor.nightscreen.receiver.AlarmStopReceiver;
import net.alnolor.nightscreen.ui.FullscreenActivity;

/**
 * System brightness and the overlay's notification, for DrawOverAppsService.
 */
public final class BrightnessUtils {
    /**
     * Channel the notification is posted on; the Builder below must use the same id the channel
     * was created with.
     */
    private static final String CHANNEL_ID = "overlay";

    public static int getBrightness(Context context) {
        // Falls back to 0 when the setting has never been written, as on a fresh Robolectric
        // device.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    public static void setBrightnessMode(Context context, int mode) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    /**
     * Values outside the 0..255 brightness range are not written.
     */
    public static void setBrightness(Context context, int value) {
        // Writing needs the modify-system-settings grant, which the activity asks for before it
        // starts the service.
        if (value >= 0 && value <= 255) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
        }
    }

    /**
     * Maps progress less 200 to a system level: below 0 gives 0, 50 gives 127.
     */
    public static int adjustBrightness(int offset) {
        // Float division, then truncation: offset 100 gives 255, offset 101 gives 257 (which
        // setBrightness refuses), and offset 78 gives 198.9, kept as 198.
        return offset < 0 ? 0 : (int) (offset * 255 / 100.0f);
    }

    /**
     * The foreground notification: Pause (or Resume when paused) goes to AlarmPlayPauseReceiver,
     * Stop to AlarmStopReceiver, and a tap opens FullscreenActivity.
     */
    public static Notification buildNotification(Context context, boolean paused) {
        // Channels exist only from Android O, and the channel has to exist before a notification
        // refers to CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // One broadcast serves both Pause and Resume and only the label differs, so the receiver
        // works out from the stored overlay state which of the two applies.
        PendingIntent playPause = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmPlayPauseReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmStopReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, FullscreenActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(paused ? R.string.notification_paused : R.string.notification_active))
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(0, context.getString(paused ? R.string.action_resume : R.string.action_pause), playPause)
                .addAction(0, context.getString(R.string.action_stop), stop)
                .build();
    }
}
