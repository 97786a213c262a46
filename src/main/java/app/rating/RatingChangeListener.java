/*
 * Reacts to a star rating. A high rating shows a toast and opens the store page, and a low one may
 * open an e-mail chooser. Every rating then turns the prompt off through
 * NeverClickListener.disable.
 */
package app.rating;

import android.content.Intent;
import android.net.Uri;
import android.widget.RatingBar;
import android.widget.Toast;
import app.night.screen.feedback.FeedbackPrompt;
import net.alnolor.nightscreen.R;

/**
 * A rating of scaleBarSize stars or more leads to the store page, a lower one to an e-mail to the
 * support address when feedback is asked for. Either way the prompt is not shown again.
 */
public final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    public final FeedbackPrompt prompt;

    public RatingChangeListener(FeedbackPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // fromUser is not checked, so a rating set in code acts as well. With the prompt's
        // settings, 4 stars go to the store and 3 go to the e-mail.
        if (rating >= prompt.scaleBarSize) {
            Toast.makeText(prompt.context, prompt.googlePlayMessage, Toast.LENGTH_LONG).show();
            RateNowClickListener.openStore(prompt.context);
        } else if (prompt.askForFeedback) {
            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", prompt.supportEmail, null));
            email.putExtra(Intent.EXTRA_SUBJECT, prompt.context.getString(R.string.app_name));
            // The chooser has no title; the app name goes in as the subject.
            prompt.context.startActivity(Intent.createChooser(email, null));
        }
        NeverClickListener.disable(prompt);
    }
}
