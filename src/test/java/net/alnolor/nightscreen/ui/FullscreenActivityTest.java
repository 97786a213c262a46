/*
 * Opens FullscreenActivity under Robolectric and checks how it handles permissions and the stored
 * bar and filter values. It also checks the service intents it sends, the system brightness it
 * saves and restores, and brightness changes made elsewhere. Service starts are only queued, never
 * run, so the tests read the intents. lastServiceIntent drains that queue, which also clears it
 * before an action whose own intent is then checked.
 */
package net.alnolor.nightscreen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.night.screen.databinding.FullscreenBinding;
import net.alnolor.nightscreen.StartApp;
import net.alnolor.nightscreen.service.DrawOverAppsService;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);

    @After
    public void serviceStops() {
        // Static and set by hand in one test, so it is reset after each test.
        DrawOverAppsService.isRunning = false;
    }

    private ActivityController<FullscreenActivity> open() {
        return Robolectric.buildActivity(FullscreenActivity.class).setup();
    }

    private Intent lastServiceIntent() {
        Intent last = null;
        // Returns null when nothing was started; every call empties the queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) last = intent;
        return last;
    }

    private void setSystemBrightness(int value) {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
        // Notifies observers of the brightness URI so the activity's watcher sees the change, then
        // runs its callbacks on the main looper.
        app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithPermissionsAndStartsTheService() {
        StartApp.grantPermissions();
        // Android's default brightness; Robolectric starts without one.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        FullscreenBinding binding = open().get().binding;

        assertEquals(View.VISIBLE, binding.controlsLayout.getVisibility());
        assertEquals(View.GONE, binding.permissionErrorLayout.getVisibility());
        assertEquals("OVERLAY_STATE_ACTIVE", prefs.getString("overlay_state_prefs", null));
        Intent first = shadowOf(app).getNextStartedService();
        assertEquals(DrawOverAppsService.class.getName(), first.getComponent().getClassName());
        // The first start asks for 300, offset 100, which adjustBrightness maps to 255, before the
        // bar is derived.
        assertEquals(300, first.getIntExtra("extra_brightness_value", 0));
        assertTrue(first.getBooleanExtra("extra_blue_filter", false));
        assertTrue(binding.blueFilterCheckBox.isChecked());
        // First time, the bar is derived from the system brightness: 102 -> 240.
        assertEquals(240, binding.brightnessSeekBar.getProgress());
        assertEquals(240, lastServiceIntent().getIntExtra("extra_brightness_value", 0));
    }

    @Test
    public void storedValuesAreKeptWhileTheServiceRuns() {
        StartApp.grantPermissions();
        // A stored bar of 150 and the filter off; while the service runs, these are used instead
        // of values derived from the system.
        prefs.edit().putInt("overlay_brightness_value_prefs", 150).putBoolean("overlay_filter_prefs", false).commit();
        // Marks the service as running without starting it.
        DrawOverAppsService.isRunning = true;
        FullscreenBinding binding = open().get().binding;

        assertEquals(150, binding.brightnessSeekBar.getProgress());
        assertFalse(binding.blueFilterCheckBox.isChecked());
        Intent intent = lastServiceIntent();
        assertEquals(150, intent.getIntExtra("extra_brightness_value", 0));
        assertFalse(intent.getBooleanExtra("extra_blue_filter", true));
    }

    @Test
    public void withoutPermissionsAsksForBothAndShowsControlsOnceGranted() {
        // Write-settings is denied, so the activity shows the error and starts nothing.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        FullscreenActivity activity = open().get();
        assertEquals(View.VISIBLE, activity.binding.permissionErrorLayout.getVisibility());
        assertEquals(View.GONE, activity.binding.controlsLayout.getVisibility());
        assertNull(shadowOf(app).getNextStartedService());

        // Robolectric hands the requests back last first.
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent writeSettings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());

        StartApp.grantPermissions();
        // Both grants are in place, yet this first result alone leaves the error up; the controls
        // appear only once the overlay request's result comes back.
        shadowOf(activity).receiveResult(writeSettings, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, activity.binding.permissionErrorLayout.getVisibility());
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, activity.binding.controlsLayout.getVisibility());
        assertEquals(View.GONE, activity.binding.permissionErrorLayout.getVisibility());
    }

    @Test
    public void draggingTheBarDrivesTheServiceAndReleasingSavesIt() {
        StartApp.grantPermissions();
        // Starts paused, to show that releasing the bar makes the overlay active again.
        prefs.edit().putString("overlay_state_prefs", "OVERLAY_STATE_PAUSED").commit();
        FullscreenActivity activity = open().get();
        SeekBar bar = activity.binding.brightnessSeekBar;
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Drains the intents sent while opening, so the next read returns the drag's.
        lastServiceIntent();

        // The listener calls stand in for the touch, and setProgress between them moves the bar as
        // a drag would.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(250);
        listener.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("OVERLAY_STATE_ACTIVE", prefs.getString("overlay_state_prefs", null));
        assertEquals(250, lastServiceIntent().getIntExtra("extra_brightness_value", 0));
        assertEquals(250, prefs.getInt("overlay_brightness_value_prefs", 0));
    }

    @Test
    public void blueFilterBoxIsSavedAndSentToTheService() {
        StartApp.grantPermissions();
        FullscreenActivity activity = open().get();
        // Drains the intents sent while opening.
        lastServiceIntent();

        // The box starts ticked, so one click turns the filter off.
        activity.binding.blueFilterCheckBox.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.getBoolean("overlay_filter_prefs", true));
        assertFalse(lastServiceIntent().getBooleanExtra("extra_blue_filter", true));
    }

    @Test
    public void exitStopsTheServiceRestoresBrightnessAndCloses() {
        StartApp.grantPermissions();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        ActivityController<FullscreenActivity> controller = open();
        // Stands in for the level the service writes while the screen is open.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 20);

        controller.get().binding.exit.performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop();

        assertEquals(DrawOverAppsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The level seen at opening comes back, not the 20 written since.
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
    }

    @Test
    public void leavingWithoutExitKeepsTheServiceAndABrighterScreen() {
        StartApp.grantPermissions();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        ActivityController<FullscreenActivity> controller = open();
        controller.pause().stop();
        // Leaving without exit keeps the service running.
        assertNull(shadowOf(app).getNextStoppedService());

        controller.start().resume();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 180);
        // exit is called directly, with no tapped view.
        controller.get().exit(null);
        controller.pause().stop();
        // The brighter 180 stays, rather than the 100 seen at opening.
        assertEquals(180, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
    }

    @Test
    public void barFollowsBrightnessChangedElsewhere() {
        StartApp.grantPermissions();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        FullscreenActivity activity = open().get();
        // Half a second of looper time passes after opening while the screen's own brightness
        // update is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The service's own write (the level this screen asked for) ends the screen's update.
        setSystemBrightness(102);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        setSystemBrightness(51);
        // 51 maps to a bar of 220, offset 20, since 20 * 255 / 100 = 51.
        assertEquals(220, activity.binding.brightnessSeekBar.getProgress());
    }

    @Test
    public void changesDuringTheScreensOwnUpdateAreIgnored() {
        StartApp.grantPermissions();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        FullscreenActivity activity = open().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        setSystemBrightness(51);
        // Without the service's write of 102 the update is still open, so 51 is ignored and the
        // bar stays at 240.
        assertEquals(240, activity.binding.brightnessSeekBar.getProgress());
    }

    @Test
    public void shareSendsTheAppsNameAndStoreLink() {
        StartApp.grantPermissions();
        // With rating off, the share button takes the prompt's place.
        prefs.edit().putBoolean("rate_disabled", true).commit();
        FullscreenActivity activity = open().get();
        assertEquals(View.VISIBLE, activity.binding.shareLayout.getVisibility());

        activity.binding.shareLayout.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The send intent is wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(activity.getString(net.alnolor.nightscreen.R.string.app_name)));
        assertTrue(text, text.endsWith("https://play.google.com/store/apps/details?id=net.alnolor.nightscreen"));
    }

    @Test
    public void onlyTapsOutsideThePanelGoToOutsideClickHandler() {
        StartApp.grantPermissions();
        FullscreenBinding binding = open().get().binding;
        // The static mock lasts only inside the try, so other tests call the real handler.
        try (MockedStatic<OutsideClickHandler> handler = mockStatic(OutsideClickHandler.class)) {
            // A tap on the panel itself must not count as outside.
            binding.rl.performClick();
            handler.verify(OutsideClickHandler::handle, times(0));
            binding.rootLayout.performClick();
            handler.verify(OutsideClickHandler::handle, times(1));
        }
    }
}
