/*
 * Sends the user to the app's store page, then turns rating off through
 * NeverClickListener.disable; the rating bar's listener also uses openStore.
 */
package app.rating;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import app.night.screen.feedback.FeedbackPrompt;

/**
 * "Rate now": opens the app's store page; the prompt is not shown again.
 */
public final class RateNowClickListener implements View.OnClickListener {
    public final FeedbackPrompt prompt;

    public RateNowClickListener(FeedbackPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onClick(View view) {
        openStore(prompt.context);
        NeverClickListener.disable(prompt);
    }

    static void openStore(Context context) {
        // The page address ends in this package's name, so the same code points each build at its
        // own listing.
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
    }
}
