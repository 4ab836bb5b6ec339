/*
 * Counts events in the default shared preferences and, once the count reaches the threshold, shows
 * the star prompt when asked. The prompt's outcome either zeroes the count or sets the stop flag,
 * which freezes counting and prompting for good. Both values live in preferences, so they survive
 * restarts and every instance reads the same two keys. Set the listener and the dialog texts
 * before showIfMeetsConditions, because each dialog reads its fields only when it is built. Call
 * destroy last: no dialog can be built after it.
 */
package science.eal.n_backmemorytraining.TwoStageRate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

/**
 * Two-stage rating prompt. After enough counted events it asks for a star rating (Later, Never);
 * a high rating leads to the store page, a low one to a feedback dialog whose text goes to the
 * listener. A rating or Never stops tracking; Later starts the count again.
 */
public class TwoStageRate {

    // The prompt shows once this many events are counted; ratings from GOOD_RATING up are high.
    private static final int EVENTS_THRESHOLD = 5;
    /**
     * With whole-star steps, 4 and 5 stars lead to the store dialog and 1 to 3 lead to the
     * feedback dialog.
     */
    private static final float GOOD_RATING = 4f;
    /**
     * These keys sit in the app-wide default preferences, so they must not clash with any other
     * preference key.
     */
    private static final String KEY_EVENTS = "two_stage_rate_events";
    private static final String KEY_STOPPED = "two_stage_rate_stopped";

    /**
     * destroy clears this, and every dialog and the store intent need it.
     */
    private Context context;
    private SharedPreferences prefs;
    /**
     * May stay null; typed feedback is then dropped.
     */
    private FeedbackWithRatingReceivedListener feedbackListener;

    /**
     * These texts stay null until their setters run. A change applies to the next dialog built,
     * not to one already showing.
     */
    private String ratePromptTitle, ratePromptLaterText, ratePromptNeverText;
    private String confirmRateDialogTitle, confirmRateDialogDescription;
    private String confirmRateDialogPositiveText, confirmRateDialogNegativeText;
    private String feedbackDialogTitle, feedbackDialogDescription;
    private String feedbackDialogPositiveText, feedbackDialogNegativeText;

    public TwoStageRate(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void incrementEvent() {
        if (!hasStoppedTracking()) {
            // Reads the stored count and writes it back one higher; once tracking stops, the count
            // is frozen at its last value.
            prefs.edit().putInt(KEY_EVENTS, prefs.getInt(KEY_EVENTS, 0) + 1).apply();
        }
    }

    public boolean hasStoppedTracking() {
        return prefs.getBoolean(KEY_STOPPED, false);
    }

    public void showIfMeetsConditions() {
        // Showing the prompt does not reset the count. From the fifth increment on, every call
        // shows it again until the user picks Later, Never or a rating; dismissing it any other
        // way leaves the count at 5 or more.
        if (!hasStoppedTracking() && prefs.getInt(KEY_EVENTS, 0) >= EVENTS_THRESHOLD) {
            showRatePrompt();
        }
    }

    private void showRatePrompt() {
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Built with create() rather than show() so the rating listener below can capture it and
        // dismiss it. Later writes the count back to 0, so five more increments are needed before
        // the next prompt.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(ratePromptTitle)
                .setView(layout)
                .setNeutralButton(ratePromptLaterText, (d, which) ->
                        prefs.edit().putInt(KEY_EVENTS, 0).apply())
                .setNegativeButton(ratePromptNeverText, (d, which) -> stopTracking())
                .create();
        // Any change of rating ends the prompt at once, so the first star tapped is the rating
        // given.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            dialog.dismiss();
            // Tracking stops before the follow-up dialog, so declining the store or the feedback
            // still ends all prompts.
            stopTracking();
            if (rating >= GOOD_RATING) {
                showConfirmRateDialog();
            } else {
                showFeedbackDialog(rating);
            }
        });
        dialog.show();
    }

    private void showConfirmRateDialog() {
        new AlertDialog.Builder(context)
                .setTitle(confirmRateDialogTitle)
                .setMessage(confirmRateDialogDescription)
                .setPositiveButton(confirmRateDialogPositiveText, (d, which) -> openStorePage())
                .setNegativeButton(confirmRateDialogNegativeText, null)
                .show();
    }

    /**
     * The star value goes to the listener together with the typed text; the negative button
     * discards both.
     */
    private void showFeedbackDialog(float rating) {
        EditText editText = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle(feedbackDialogTitle)
                .setMessage(feedbackDialogDescription)
                .setView(editText)
                .setPositiveButton(feedbackDialogPositiveText, (d, which) -> {
                    // With no listener set, or after destroy, the send button only closes the
                    // dialog.
                    if (feedbackListener != null) {
                        feedbackListener.onFeedbackReceived(rating, editText.getText().toString());
                    }
                })
                .setNegativeButton(feedbackDialogNegativeText, null)
                .show();
    }

    // The store app's page when one handles it, else the web page.
    private void openStorePage() {
        String id = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
        // resolveActivity returns null when no installed activity handles the market scheme, so
        // the https page opens instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id));
        }
        context.startActivity(intent);
    }

    private void stopTracking() {
        prefs.edit().putBoolean(KEY_STOPPED, true).apply();
    }

    /**
     * Drops references only; the stored count and stop flag stay.
     */
    public void destroy() {
        feedbackListener = null;
        context = null;
    }

    public void setFeedbackWithRatingReceivedListener(FeedbackWithRatingReceivedListener listener) {
        feedbackListener = listener;
    }

    public void removeFeedbackWithRatingReceivedListener() {
        feedbackListener = null;
    }

    public void setRatePromptTitle(String text) {
        ratePromptTitle = text;
    }

    public void setRatePromptLaterText(String text) {
        ratePromptLaterText = text;
    }

    public void setRatePromptNeverText(String text) {
        ratePromptNeverText = text;
    }

    public void setConfirmRateDialogTitle(String text) {
        confirmRateDialogTitle = text;
    }

    public void setConfirmRateDialogDescription(String text) {
        confirmRateDialogDescription = text;
    }

    public void setConfirmRateDialogPositiveText(String text) {
        confirmRateDialogPositiveText = text;
    }

    public void setConfirmRateDialogNegativeText(String text) {
        confirmRateDialogNegativeText = text;
    }

    public void setFeedbackDialogTitle(String text) {
        feedbackDialogTitle = text;
    }

    public void setFeedbackDialogDescription(String text) {
        feedbackDialogDescription = text;
    }

    public void setFeedbackDialogPositiveText(String text) {
        feedbackDialogPositiveText = text;
    }

    public void setFeedbackDialogNegativeText(String text) {
        feedbackDialogNegativeText = text;
    }
}
