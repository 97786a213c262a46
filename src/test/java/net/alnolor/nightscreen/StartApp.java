/*
 * Runs the app once on Robolectric and prints what a user would see. main runs this class through
 * JUnit only to get the Android sandbox. start grants both permissions, sets a brightness and
 * launches the package's launcher activity. It then delivers the service start the activity queued
 * and prints the screen, the stored state, the system brightness, the service's values, the
 * overlay windows and the notifications. The other tests reuse grantPermissions and
 * runStartedServices.
 */
package net.alnolor.nightscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.night.screen.databinding.FullscreenBinding;
import net.alnolor.nightscreen.service.DrawOverAppsService;
import net.alnolor.nightscreen.ui.FullscreenActivity;

/**
 * The app's start on its Robolectric host (the README's start command): does what the phone does,
 * then prints what the screen and the service show. Not a test; JUnit only gives it the sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private ServiceController<DrawOverAppsService> service;
    private int startId;

    /**
     * The exit code is 0 only when start passed; failures are printed with their stack traces.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** What the user grants on the two settings screens: draw over apps and modify system settings. */
    public static void grantPermissions() {
        Context context = RuntimeEnvironment.getApplication();
        // Both grants must be in place before the activity is built; without them it shows the
        // permission error and starts no service.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** Starts DrawOverAppsService with each intent the app sent since the last call, as Android would. */
    public ServiceController<DrawOverAppsService> runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric only records startService calls, so each queued intent is delivered here in
        // order.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The service is created once, on the first intent; later intents go to the same
            // instance, as they would to a running service.
            if (service == null) service = Robolectric.buildService(DrawOverAppsService.class, intent).create();
            // startId grows with each delivery, as it does on a device.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Runs the work the service posted to the main looper, such as broadcasts and view
        // changes.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when nothing has ever been started.
        return service;
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        grantPermissions();
        // Android's default brightness, which a new phone has and Robolectric's settings lack.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher entry is looked up from the package rather than named, and setup takes it
        // through create, start and resume.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The activity starts the service while it resumes; this call delivers that start.
        DrawOverAppsService overlay = runStartedServices().get();

        FullscreenBinding binding = ((FullscreenActivity) activity).binding;
        System.out.println("Screen: " + activity.getClass().getSimpleName()
                + (binding.controlsLayout.getVisibility() == View.VISIBLE ? ", controls shown" : ", controls hidden")
                + (binding.permissionErrorLayout.getVisibility() == View.VISIBLE ? ", permission error shown" : ""));
        System.out.println("Brightness bar: " + binding.brightnessSeekBar.getProgress() + " of " + binding.brightnessSeekBar.getMax());
        System.out.println("Blue-light filter box: " + (binding.blueFilterCheckBox.isChecked() ? "ticked" : "clear"));
        System.out.println("Stored state: " + context.getSharedPreferences(context.getPackageName(), 0).getString("overlay_state_prefs", null));
        System.out.println("System brightness: " + Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        System.out.println("Service running: " + DrawOverAppsService.isRunning
                + (overlay == null ? "" : ", brightness " + overlay.getBrightness() + ", blue filter " + overlay.getActive()));
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            // Only the service's two overlay views are printed; any other window is skipped.
            String name = view == overlay.getPrimaryOverlay() ? "orange" : view == overlay.getSecondaryOverlay() ? "gray" : null;
            if (name != null) {
                System.out.println("Overlay " + name + ": " + view.getLayoutParams().width + "x" + view.getLayoutParams().height
                        + ", alpha " + view.getAlpha());
            }
        }
        for (Notification notification : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            StringBuilder actions = new StringBuilder();
            // Action titles follow the text in brackets, for example [Pause] [Stop].
            for (Notification.Action action : notification.actions) actions.append(" [").append(action.title).append(']');
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + actions);
        }
    }
}
