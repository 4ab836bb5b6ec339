/*
 * Checks the rating prompt HomeScreen shows after repeated starts and where each answer leads.
 * afterFiveStarts cycles one HomeScreen through five starts, then builds a fresh one and scans the
 * shown dialogs for the single one holding a RatingBar. rate sets stars on that bar and returns
 * whichever dialog follows, and outgoing intents are read with Host.next. Preferences are not
 * reset between calls within a test, which the Later and Never test relies on.
 */
package science.eal.n_backmemorytraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: the rating prompt after enough starts, the store page, the feedback e-mail, Later and Never. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    @Before
    public void setUp() throws Exception {
        PremiumTest.reset();
        // commit() writes synchronously, so the value is stored before any HomeScreen below is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("first_run", false).commit();
    }

    /**
     * Holds the newest activity so Host.next reads the intents it sends.
     */
    private HomeScreen home;

    /** Starts HomeScreen five times, then opens a new one; returns the one rating prompt showing, or null. */
    private Dialog afterFiveStarts() {
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        // setup() is the first start; four pause-stop-start-resume cycles make five.
        for (int i = 1; i < 5; i++) {
            controller.pause().stop().start().resume();
        }
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        Host.run(100);
        Dialog prompt = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing and containing a RatingBar count as the prompt;
            // assertNull fails if two are up at once.
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), RatingBar.class) != null) {
                assertNull(prompt);
                prompt = dialog;
            }
        }
        return prompt;
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        // Depth-first and pre-order: the first matching view found is returned, the root included.
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        Host.run(100);
    }

    private Dialog rate(float stars) {
        find(afterFiveStarts().getWindow().getDecorView(), RatingBar.class).setRating(stars);
        Host.run(100);
        // The dialog shown after the rating is set: a feedback form for 2 stars, a store prompt
        // for 5.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void lowRatingFeedbackReachesEmail() {
        AlertDialog feedback = (AlertDialog) rate(2);
        find(feedback.getWindow().getDecorView(), EditText.class).setText("Too hard");
        press(feedback, DialogInterface.BUTTON_POSITIVE);

        Intent chooser = Host.next(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The e-mail intent is wrapped inside the chooser's EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body carries the rating as a float with two spaces before it and ends with the typed
        // text.
        assertTrue(body, body.contains("Rating:  2.0") && body.endsWith("Too hard"));
    }

    @Test
    public void highRatingOpensStorePage() {
        press(rate(5), DialogInterface.BUTTON_POSITIVE);
        Intent store = Host.next(home);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends with the app's own package id.
        assertTrue(store.getDataString().endsWith("details?id=" + BuildConfig.APPLICATION_ID));
    }

    @Test
    public void laterAsksAgainAndNeverStopsForGood() {
        // Later leaves the prompt due again after the next five starts.
        press(afterFiveStarts(), DialogInterface.BUTTON_NEUTRAL);
        press(afterFiveStarts(), DialogInterface.BUTTON_NEGATIVE);
        // After Never, another five starts bring no prompt.
        assertNull(afterFiveStarts());
    }
}
