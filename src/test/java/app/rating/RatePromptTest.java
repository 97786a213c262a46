/*
 * Checks when the rate prompt appears and what each of its choices does. Each test runs a
 * FullscreenActivity with both permissions, after four stored launches and three days. Every check
 * releases the brightness bar, where the prompt is offered, and reads the dialog Robolectric built
 * last. Pause and resume make the activity pick up the counts rewritten between steps.
 */
package app.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.night.screen.feedback.FeedbackPrompt;
import net.alnolor.nightscreen.R;
import net.alnolor.nightscreen.StartApp;
import net.alnolor.nightscreen.ui.FullscreenActivity;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {
    private static final String STORE = "https://play.google.com/store/apps/details?id=net.alnolor.nightscreen";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
    private ActivityController<FullscreenActivity> screen;

    @Before
    public void usedLongEnough() {
        StartApp.grantPermissions();
        // Four stored launches plus the one counted during setup make five.
        launched(4, 3);
        screen = Robolectric.buildActivity(FullscreenActivity.class).setup();
    }

    /** Stores the launches before the next one and the days since the first. */
    private void launched(int launches, int days) {
        prefs.edit().putInt("launch_count", launches)
                .putLong("first_launch_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days) - 60_000).commit();
    }

    /** Releases the brightness bar and returns the rate dialog that shows, if any. */
    private AlertDialog releaseBar() {
        // Cleared first, so a dialog from an earlier release is not returned.
        ShadowAlertDialog.reset();
        SeekBar bar = screen.get().binding.brightnessSeekBar;
        // Calls the listener directly, as a finger lifting off would, then runs the work the
        // release posted to the main looper.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private FeedbackPrompt prompt() {
        return screen.get().feedbackPrompt;
    }

    @Test
    public void showsAfterFiveLaunchesAndThreeDaysWithANetworkUntilRatingIsOff() {
        AlertDialog dialog = releaseBar();
        assertEquals("How much do you like our app?", prompt().textContent.getText().toString());
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        // Three stored launches fall one short.
        launched(3, 3);
        screen.pause().resume();
        assertNull(releaseBar());

        // Two days fall one day short.
        launched(4, 2);
        screen.pause().resume();
        assertNull(releaseBar());

        launched(4, 3);
        screen.pause().resume();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Null capabilities on the active network leave the app with no usable network, which must
        // also keep the prompt away.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
        assertNull(releaseBar());

        // Turning rating off wins even when the counts are met, with no resume in between.
        prefs.edit().putBoolean("rate_disabled", true).commit();
        assertNull(releaseBar());
    }

    @Test
    public void neverTurnsRatingOffAndTheNextResumeShowsShare() {
        AlertDialog dialog = releaseBar();
        prompt().tvNever.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean("rate_disabled", false));

        // With rating off, the resumed screen shows the share button instead.
        screen.pause().resume();
        assertEquals(View.VISIBLE, screen.get().binding.shareLayout.getVisibility());
    }

    @Test
    public void laterCountsLaunchesAndDaysAgain() {
        AlertDialog dialog = releaseBar();
        prompt().tvLater.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(prefs.getBoolean("rate_disabled", false));
        assertEquals(0, prefs.getInt("launch_count", -1));
        // The span now starts at the tap, within a minute of the check.
        assertTrue(System.currentTimeMillis() - prefs.getLong("first_launch_time", 0) < 60_000);
        // Zero launches no longer qualify, so the same release shows nothing.
        assertNull(releaseBar());
    }

    @Test
    public void rateNowOpensTheStorePage() {
        AlertDialog dialog = releaseBar();
        TextView rate = prompt().tvRate;
        rate.performClick();
        Intent store = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean("rate_disabled", false));
    }

    @Test
    public void starsLeadToTheStoreOrToAnEmail() {
        AlertDialog dialog = releaseBar();
        prompt().ratingBar.setRating(4);
        // Four stars take the store branch: first the toast, then the page.
        assertEquals(app.getString(R.string.gplay_message), ShadowToast.getTextOfLatestToast());
        assertEquals(STORE, shadowOf(screen.get()).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean("rate_disabled", false));

        // Rating is turned back on and the screen resumed, so that a second prompt can appear.
        prefs.edit().putBoolean("rate_disabled", false).commit();
        screen.pause().resume();
        dialog = releaseBar();
        prompt().ratingBar.setRating(3);
        // The e-mail goes through a chooser, so the mail intent is the chooser's EXTRA_INTENT.
        Intent email = shadowOf(screen.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getScheme());
        // The address is the support_email string, the one the prompt was built with.
        assertEquals(app.getString(R.string.support_email), email.getData().getSchemeSpecificPart());
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getBoolean("rate_disabled", false));
    }
}
