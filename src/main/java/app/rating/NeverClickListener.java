/*
 * Stores rate_disabled and closes the dialog; disable is shared with the rate-now and rating
 * listeners, so every way out of the prompt ends the same.
 */
package app.rating;

import android.view.View;
import app.night.screen.feedback.FeedbackPrompt;

/**
 * "Never": the prompt is not shown again.
 */
public final class NeverClickListener implements View.OnClickListener {
    public final FeedbackPrompt prompt;

    public NeverClickListener(FeedbackPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onClick(View view) {
        disable(prompt);
    }

    /** Turns rating off for good and closes the dialog. */
    static void disable(FeedbackPrompt prompt) {
        prompt.preferences.edit().putBoolean("rate_disabled", true).apply();
        prompt.alertDialog.dismiss();
    }
}
