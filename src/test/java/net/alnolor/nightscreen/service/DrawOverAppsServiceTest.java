/*
 * Drives DrawOverAppsService through the intents the activity sends and the notification's
 * actions. It then checks the overlay windows, their sizes and alphas, the system brightness, the
 * stored state and the receivers. One StartApp per test keeps a single service across repeated
 * starts, so later starts update the same instance. Both permissions are granted before each test.
 */
package net.alnolor.nightscreen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import net.alnolor.nightscreen.StartApp;
import net.alnolor.nightscreen.ui.FullscreenActivity;

@RunWith(RobolectricTestRunner.class)
public class DrawOverAppsServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final StartApp android = new StartApp();

    @Before
    public void grant() {
        StartApp.grantPermissions();
    }

    @After
    public void serviceStops() {
        // The flag is static, so without this reset it would carry into the next test.
        DrawOverAppsService.isRunning = false;
    }

    /** Starts the service as the activity does. */
    private DrawOverAppsService start(int brightness, boolean blueFilter) {
        // The extras the activity sends: the bar progress and the blue-filter flag.
        app.startService(new Intent(app, DrawOverAppsService.class)
                .putExtra("extra_brightness_value", brightness).putExtra("extra_blue_filter", blueFilter));
        return android.runStartedServices().get();
    }

    private int systemBrightness() {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    private List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private long receiversFor(String action) {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter((ShadowApplication.Wrapper wrapper) -> wrapper.getIntentFilter().hasAction(action)).count();
    }

    /** Taps the notification's action, as the user does. */
    private void tap(String title) throws Exception {
        // Only the first active notification is searched, and titles are compared as text because
        // action titles are CharSequence.
        for (Notification.Action action : notifications.getActiveNotifications()[0].getNotification().actions) {
            if (title.contentEquals(action.title)) action.actionIntent.send();
        }
        // The PendingIntent's broadcast is delivered when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String notificationText() {
        return notifications.getActiveNotifications()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void startLaysBothOverlaysAndSetsTheBrightness() {
        DrawOverAppsService service = start(250, true);

        // The id the service passes when it goes to the foreground.
        assertEquals(12466, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(1, receiversFor("net.alnolor.nightscreen.action.pause"));
        assertEquals(1, receiversFor("net.alnolor.nightscreen.action.play"));
        View orange = service.getPrimaryOverlay();
        View gray = service.getSecondaryOverlay();
        assertTrue(windows().contains(orange) && windows().contains(gray));
        // Each overlay is a quarter larger than the display: the gray one in width, the orange one
        // in height.
        assertEquals((int) (app.getResources().getDisplayMetrics().widthPixels * 1.25), gray.getLayoutParams().width);
        assertEquals((int) (app.getResources().getDisplayMetrics().heightPixels * 1.25), orange.getLayoutParams().height);
        // Progress 250 is offset 50, and 50 * 255 / 100 = 127.5, truncated to 127.
        assertEquals(127, systemBrightness());
        assertEquals(0f, gray.getAlpha(), 1e-6);
        // With the filter on, the orange alpha falls as progress rises: 0.35 * (1 - 250 / 360) is
        // about 0.107.
        assertEquals(0.35f * (1 - 250 / 360f), orange.getAlpha(), 1e-6);

        // A second start reuses both views and the receivers instead of adding new ones.
        start(100, false);
        assertSame(orange, service.getPrimaryOverlay());
        assertEquals(2, windows().size());
        assertEquals(1, receiversFor("net.alnolor.nightscreen.action.pause"));
        // Offset -100 is below 0, so the level written is 0.
        assertEquals(0, systemBrightness());
        assertEquals(0.41f, gray.getAlpha(), 1e-6);
        assertEquals(0f, orange.getAlpha(), 1e-6);

        // Past 300 the level would exceed 255: nothing is written.
        start(310, true);
        // Offset 110 gives 280, outside 0..255, so the 0 from the previous start stays.
        assertEquals(0, systemBrightness());
    }

    @Test
    public void pauseAndResumeFromTheNotification() throws Exception {
        // The stored default brightness and active state, which pausing reads.
        prefs.edit().putInt("brightness_default_prefs", 200).putString("overlay_state_prefs", "OVERLAY_STATE_ACTIVE").commit();
        DrawOverAppsService service = start(250, true);
        float orangeAlpha = service.getPrimaryOverlay().getAlpha();

        // Pausing hands the screen back: both overlays go clear, the stored default 200 is written
        // and the notification is relabelled.
        tap("Pause");
        assertEquals("OVERLAY_STATE_PAUSED", prefs.getString("overlay_state_prefs", null));
        assertEquals(0f, service.getPrimaryOverlay().getAlpha(), 0);
        assertEquals(0f, service.getSecondaryOverlay().getAlpha(), 0);
        assertEquals(200, systemBrightness());
        assertEquals(app.getString(net.alnolor.nightscreen.R.string.notification_paused), notificationText());

        tap("Resume");
        assertEquals("OVERLAY_STATE_ACTIVE", prefs.getString("overlay_state_prefs", null));
        // Resuming brings back the alpha measured before the pause and the level for progress 250.
        assertEquals(orangeAlpha, service.getPrimaryOverlay().getAlpha(), 0);
        assertEquals(127, systemBrightness());
        assertEquals(app.getString(net.alnolor.nightscreen.R.string.notification_active), notificationText());
    }

    @Test
    public void stopFromTheNotificationEndsTheServiceAndClosesTheScreen() throws Exception {
        // The brightness before the app starts, which destroying the service must bring back.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        ActivityController<FullscreenActivity> screen = Robolectric.buildActivity(FullscreenActivity.class).setup();
        ServiceController<DrawOverAppsService> service = android.runStartedServices();
        // 198, not 200: the level comes back through adjustBrightness, which truncates; an offset
        // of 78 gives 198.9, written as 198.
        assertEquals(198, systemBrightness());

        tap("Stop");
        assertEquals("OVERLAY_STATE_DISABLED", prefs.getString("overlay_state_prefs", null));
        // Robolectric records the stop request but does not destroy the service, so the test
        // destroys it next.
        assertEquals(DrawOverAppsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals(200, systemBrightness());
        assertFalse(windows().contains(service.get().getPrimaryOverlay()));
        assertEquals(1, windows().size());
        assertFalse(DrawOverAppsService.isRunning);
        // Stopping from the notification also finishes the open activity.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void rotationResizesBothOverlays() {
        DrawOverAppsService service = start(250, true);

        RuntimeEnvironment.setQualifiers("+land");
        // The configuration change is delivered to the service by hand.
        service.onConfigurationChanged(app.getResources().getConfiguration());

        int width = (int) (app.getResources().getDisplayMetrics().widthPixels * 1.25);
        // After rotation the orange overlay is wider than it is tall, so both of its sides were
        // recomputed rather than kept.
        assertTrue(width > service.getPrimaryOverlay().getLayoutParams().height);
        assertEquals(width, service.getPrimaryOverlay().getLayoutParams().width);
        assertEquals(width, service.getSecondaryOverlay().getLayoutParams().width);
    }
}
