/*
 * Sets the prompt's launch count to zero and its first launch to now, in both the fields and the
 * preferences, then closes the dialog, so the prompt has to wait a full span again.
 */
package app.rating;

import android.view.View;
import app.night.screen.feedback.FeedbackPrompt;

/**
 * "Later": launches and days are counted again from now.
 */
public final class LaterClickListener implements View.OnClickListener {
    public final FeedbackPrompt prompt;

    public LaterClickListener(FeedbackPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onClick(View view) {
        prompt.launchCount = 0;
        prompt.firstLaunchTime = System.currentTimeMillis();
        prompt.preferences.edit()
                .putInt("launch_count", prompt.launchCount)
                .putLong("first_launch_time", prompt.firstLaunchTime)
                .apply();
        prompt.alertDialog.dismiss();
    }
}
