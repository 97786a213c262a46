/*
 * Holds the rate prompt's settings and views, and counts one launch every time it is built. The
 * constructor reads the stored count and first-launch time, then writes back one more launch and
 * keeps the earliest time. The click listeners read and change its public fields and share its
 * preferences, and each of them needs alertDialog to be set before it runs.
 */
package app.night.screen.feedback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * The rate prompt that BrightnessSeekListener shows once the app has been launched often and long
 * enough. Building one counts a launch in the package-named preferences, the file that also holds
 * "rate_disabled".
 */
public final class FeedbackPrompt {
    public final Context context;
    public final String supportEmail;
    public final SharedPreferences preferences;
    /** Launches counted before this one. */
    public int launchCount;
    /**
     * Epoch milliseconds; the first build stores the current time and later builds keep it.
     */
    public long firstLaunchTime;

    public String googlePlayMessage;
    public String title;
    public boolean promptEnabled;
    /** A rating below scaleBarSize stars opens an e-mail to supportEmail when set. */
    public boolean askForFeedback;
    public int scaleBarSize;
    public int minLaunchesUntilInquiry;
    public int minDaysUntilInquiry;
    /** -1 leaves the rating bar's colours as they are. */
    public int accentColor = -1;
    public boolean showRate = true;
    public boolean showNever = true;
    public boolean showLater = true;

    public View dialogView;
    public TextView textContent;
    public RatingBar ratingBar;
    public TextView tvNever;
    public TextView tvLater;
    public TextView tvRate;
    public AlertDialog alertDialog;

    public FeedbackPrompt(Context context, String supportEmail) {
        this.context = context;
        this.supportEmail = supportEmail;
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        launchCount = preferences.getInt("launch_count", 0);
        // With no stored time, now counts as the first launch, so a fresh install starts its span
        // at this build.
        firstLaunchTime = preferences.getLong("first_launch_time", System.currentTimeMillis());
        // apply writes in the background; the fields keep the values that were read, before the
        // increment.
        preferences.edit()
                .putInt("launch_count", launchCount + 1)
                .putLong("first_launch_time", firstLaunchTime)
                .apply();
    }
}
