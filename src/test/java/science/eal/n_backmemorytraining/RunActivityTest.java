/*
 * Plays real RunActivity sessions under Robolectric and checks what they score, store and advance
 * to. A MediaPlayer create listener posts trial() to the front of the main queue, so each trial is
 * inspected as soon as its sound player exists: it reads the trial number from the title, records
 * the shown square, sound, colour and image into seen, and presses the answer buttons whose
 * stimulus repeats the one n trials back. play() sets the shared fields run, answer and seen, then
 * pumps the looper until the score dialog appears, and the tests check its title, the stored rows
 * and the levels kept in the manual table or preferences. The last two tests call the static
 * match-vector and records-table helpers directly.
 */
package science.eal.n_backmemorytraining;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 4, the training run, and the rules it rests on: match vector, records tables, scoring with advance, fallback and grace. */
@RunWith(RobolectricTestRunner.class)
public class RunActivityTest {
    /**
     * The nine grid squares; each trial must show exactly one of them.
     */
    private static final int[] SQUARES = {R.id.square_1_1, R.id.square_2_1, R.id.square_3_1, R.id.square_1_2,
            R.id.square_2_2, R.id.square_3_2, R.id.square_1_3, R.id.square_2_3, R.id.square_3_3};
    /**
     * Captures n and the trials remaining from titles such as "Dual 3-Back   (25)".
     */
    private static final Pattern REMAINING = Pattern.compile("(\\d+)-Back +\\((\\d+)\\)");
    /**
     * The face filter expected on a pressed button when feedback is on.
     */
    private static final PorterDuffColorFilter GREEN = new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Source ids of the trial sounds heard in this session, in order; its size is the index of the
     * next expected trial.
     */
    private final List<Integer> sounds = new ArrayList<>();
    private RunActivity run;
    /**
     * Bit mask of modalities to answer, as described on trial().
     */
    private int answer;
    /**
     * One entry per trial of the current session; null between sessions so that sounds played
     * after a run are ignored.
     */
    private Object[][] seen;

    @Before
    public void setUp() {
        HomeScreen.premiumMode = false;
        prefs.edit().putBoolean("first_run", false).apply();
        // Each trial plays a sound: right after the trial's stimuli are set, look and listen as a user.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> trial(shadow)));
    }

    private void chooseMode(String mode) {
        prefs.edit().putString("select_mode", mode).apply();
    }

    /**
     * One trial as a user sees it: its number from the "(remaining)" title, one square shown, its
     * sound playing; presses the button of each answered modality (bits 1 position, 2 sound, 4 colour,
     * 8 image) whose stimulus repeats the one n trials back.
     */
    private void trial(ShadowMediaPlayer sound) {
        Matcher m = run == null ? null : REMAINING.matcher(run.getTitle());
        if (m == null || seen == null || !m.find()) return; // applause or boos after the run
        // With 24 trials and 23 remaining, t = 24 − 1 − 23 = 0, the first trial.
        int n = Integer.parseInt(m.group(1)), t = seen.length - 1 - Integer.parseInt(m.group(2));
        // Ensures trials arrive one at a time and in order, one sound each.
        assertEquals("trial", sounds.size(), t);
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        sounds.add(sound.getSourceResId());
        View shown = null;
        for (int id : SQUARES) {
            if (run.findViewById(id).getVisibility() == View.VISIBLE) {
                assertNull("one square at trial " + t, shown);
                shown = run.findViewById(id);
            }
        }
        assertNotNull("a square at trial " + t, shown);
        ImageView image = (ImageView) shown;
        View[] buttons = {run.findViewById(R.id.position_button), run.findViewById(R.id.sound_button),
                run.findViewById(R.id.color_button), run.findViewById(R.id.image_button)};
        boolean imageOn = buttons[3].getVisibility() == View.VISIBLE;
        int drawable = shadowOf(image.getDrawable()).getCreatedFromResId();
        // Indexes 0 to 3 are position, sound, colour and image; while the image button is shown,
        // colour is identified by the filter on the image, otherwise by the drawable itself.
        seen[t] = new Object[]{shown.getId(), sound.getSourceResId(), imageOn ? image.getColorFilter() : drawable, drawable};
        for (int i = 0; i < 4; i++) {
            // A button is pressed only if its bit is in answer, at least n trials have passed, the
            // button is visible, and the stimulus equals the one n trials back.
            if ((answer >> i & 1) != 0 && t >= n && buttons[i].getVisibility() == View.VISIBLE && Objects.equals(seen[t][i], seen[t - n][i])) {
                buttons[i].performClick();
                Drawable face = ((LayerDrawable) buttons[i].getBackground()).getDrawable(0);
                // The check is chosen by feedback_incorrect_responses, which defaults to true.
                if (prefs.getBoolean("feedback_incorrect_responses", true)) {
                    assertEquals("green on a match", GREEN, face.getColorFilter());
                } else {
                    assertEquals(run.getColor(R.color.grey_text), ((TextView) buttons[i]).getCurrentTextColor());
                }
            }
        }
    }

    /** Plays one session of the given number of trials, answering the given modalities; returns the score dialog. */
    private AlertDialog play(RunActivity activity, int trials, int answer) {
        run = activity;
        this.answer = answer;
        seen = new Object[trials][];
        sounds.clear();
        // Wall-clock budget of 5 s plus 400 ms per trial; past it the test fails rather than
        // spinning forever.
        long end = System.currentTimeMillis() + 5000 + trials * 400L;
        while (System.currentTimeMillis() < end) {
            Host.run(20);
            // The score dialog is found by the "dialog" fragment tag and counts only once it is
            // showing.
            DialogFragment score = (DialogFragment) run.getFragmentManager().findFragmentByTag("dialog");
            if (score != null && score.getDialog() != null && score.getDialog().isShowing()) {
                assertEquals("trials played", trials, sounds.size());
                // Cleared so sounds played after the run fall into the early return in trial().
                seen = null;
                return (AlertDialog) score.getDialog();
            }
        }
        throw new AssertionError("no score dialog");
    }

    private Cursor rows(Uri table) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null);
    }

    private int level(String column) {
        try (Cursor c = rows(UserDataContract.ManualEntry.CONTENT_URI)) {
            // Reads the first row only; the levels are expected in a single row of that table.
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow(column));
        }
    }

    private int count(Uri table) {
        try (Cursor c = rows(table)) {
            return c.getCount();
        }
    }

    private static void click(AlertDialog dialog, int which, String text) {
        // Checks the label before clicking, so a wrong button fails the test instead of silently
        // taking another path.
        assertEquals(text, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        Host.run(40);
    }

    @Test
    public void playButtonStartsAStandardRunThatIsScoredStoredAndAdvanced() {
        chooseMode("1");
        // A short trial time keeps a session inside play()'s time budget.
        prefs.edit().putString("trial_time", "0.1").apply();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        Host.run(300);
        home.findViewById(R.id.play_button_1).performClick();
        Host.run(700);
        RunActivity run = Host.follow(home, RunActivity.class);
        assertEquals("Dual 2-Back", run.getTitle().toString());

        // Mask 15 asks for all four modalities, but only the visible position and sound buttons
        // are pressed; the trial counts here (22 at 1-back, 24 at 2-back, 26 at 3-back) fit 20 +
        // 2n.
        AlertDialog dialog = play(run, 24, 15);
        for (int sound : sounds) assertTrue(run.getResources().getResourceEntryName(sound).startsWith("letter_f1_"));
        assertEquals("Well done! Next level: 3-Back", shadowOf(dialog).getTitle().toString());
        try (Cursor c = rows(UserDataContract.StandardEntry.CONTENT_URI)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(2, c.getInt(c.getColumnIndex("n_back_level")));
            assertEquals(1.0, c.getDouble(c.getColumnIndex("position_score")), 0);
            assertEquals(1.0, c.getDouble(c.getColumnIndex("sound_score")), 0);
            // A modality the run did not use is stored as −1.
            assertEquals(-1.0, c.getDouble(c.getColumnIndex("color_score")), 0);
            assertTrue(c.getString(c.getColumnIndex("date")).matches("\\d\\d:\\d\\d \\d\\d\\.\\d\\d\\.\\d{4}"));
        }
        assertEquals(0, count(UserDataContract.FastEntry.CONTENT_URI));

        click(dialog, DialogInterface.BUTTON_POSITIVE, "Play 3-Back");
        // Advancing the standard level leaves the fast level at 2.
        assertEquals(3, level("n_back_level_standard"));
        assertEquals(2, level("n_back_level_fast"));
        // The next session: 26 trials at 3-back.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && !run.getTitle().toString().contains("("); ) {
            Host.run(20);
        }
        // 25 remaining at the first trial means 26 trials, per the index rule in trial().
        assertEquals("Dual 3-Back   (25)", run.getTitle().toString());

        // Back home, Play starts at the level reached.
        run.finish();
        home.findViewById(R.id.play_button_1).performClick();
        Host.run(700);
        assertEquals("Dual 3-Back", Host.follow(home, RunActivity.class).getTitle().toString());
    }

    @Test
    public void fastRunsBelowTheFallbackUseTheGracePeriodThenFallBack() {
        chooseMode("2");
        prefs.edit().putString("trial_time", "0.1").apply();
        RunActivity run = Robolectric.buildActivity(RunActivity.class).setup().get();

        // Position answered in full, sound not at all: one modality's fallback outweighs the other's advance.
        AlertDialog dialog = play(run, 24, 1);
        assertEquals("Close call! You stay at 2-Back", shadowOf(dialog).getTitle().toString());
        assertTrue(prefs.getBoolean("grace_period", false));
        try (Cursor c = rows(UserDataContract.FastEntry.CONTENT_URI)) {
            c.moveToFirst();
            assertEquals(1.0, c.getDouble(c.getColumnIndex("position_score")), 0);
            assertEquals(0.0, c.getDouble(c.getColumnIndex("sound_score")), 0);
        }
        click(dialog, DialogInterface.BUTTON_POSITIVE, "Play again");
        assertEquals(2, level("n_back_level_fast"));

        // Answering nothing a second time, with grace already used, drops the level and clears the
        // flag.
        dialog = play(run, 24, 0);
        assertEquals("Level down to 1-Back", shadowOf(dialog).getTitle().toString());
        assertFalse(prefs.getBoolean("grace_period", true));
        assertEquals("Continue", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE, "Quit");
        assertTrue(run.isFinishing());
        // The two dismissals left no idle handler behind to wake the main thread every second.
        assertTrue(((List<?>) ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mIdleHandlers")).isEmpty());
        assertEquals(1, level("n_back_level_fast"));
        assertEquals(2, level("n_back_level_standard"));
        // Both fast sessions were stored; the standard table stays empty.
        assertEquals(2, count(UserDataContract.FastEntry.CONTENT_URI));
        assertEquals(0, count(UserDataContract.StandardEntry.CONTENT_URI));
    }

    @Test
    public void manualQuadRunCountsDownReplaysAndKeepsItsLevelInThePreferences() {
        // Manual mode at 1-back with all four types, a countdown, and feedback shown by grey text
        // instead of a green face.
        prefs.edit().putString("select_mode", "3").putString("nback_level", "1").putString("trial_time", "0.1")
                .putStringSet("nback_types", new HashSet<>(Arrays.asList("1", "2", "3", "4")))
                .putBoolean("count_down", true).putBoolean("feedback_incorrect_responses", false).apply();
        RunActivity run = Robolectric.buildActivity(RunActivity.class).setup().get();
        TextView countDown = run.findViewById(R.id.countDown);
        Host.run(100);
        assertEquals(View.VISIBLE, countDown.getVisibility());
        // The countdown begins at "3" before the first trial.
        assertEquals("3", countDown.getText().toString());

        AlertDialog dialog = play(run, 22, 15);
        assertEquals(View.INVISIBLE, countDown.getVisibility());
        assertEquals("Well done! Next level: 2-Back", shadowOf(dialog).getTitle().toString());
        // Replay keeps the stored level at "1".
        click(dialog, DialogInterface.BUTTON_NEGATIVE, "Replay 1-Back");
        assertEquals("1", prefs.getString("nback_level", null));

        dialog = play(run, 22, 15);
        click(dialog, DialogInterface.BUTTON_POSITIVE, "Play 2-Back");
        assertEquals("2", prefs.getString("nback_level", null));
        assertEquals("Quad 2-Back", run.getTitle().toString());
        // Manual sessions add no rows to either records table.
        assertEquals(0, count(UserDataContract.StandardEntry.CONTENT_URI) + count(UserDataContract.FastEntry.CONTENT_URI));
    }

    @Test
    public void matchVectorMarksTrialsThatRepeatTheOneNBack() {
        // Each index i below the given length is true when the value equals the one n places
        // earlier: with n = 2, index 2 has 3 = 3 and index 5 has 7 = 7; the trailing 9 lies beyond
        // length 6 and is ignored.
        assertArrayEquals(new boolean[]{false, false, true, false, false, true},
                RunActivity.buildMatchVector(new int[]{3, 5, 3, 7, 5, 7, 9}, 6, 2));
        // With n = 1 the repeated 4s mark indexes 1 and 2; index 0 has no earlier value and is
        // false.
        assertArrayEquals(new boolean[]{false, true, true, false},
                RunActivity.buildMatchVector(new int[]{4, 4, 4, 1}, 4, 1));
    }

    @Test
    public void recordsTablesNumberEachModalityCombinationApart() {
        // Singles 1-4 (position, sound, colour, image), pairs 5-10, triples 11-14, all four 15, none 0.
        boolean[] used = new boolean[16];
        // Every one of the 16 on-off combinations must map to a distinct table within the range
        // for its count of modalities; a number above 15 would overflow used and throw.
        for (int mask = 0; mask < 16; mask++) {
            int on = Integer.bitCount(mask);
            int table = RunActivity.getRecordsTableNum((mask & 1) != 0, (mask & 2) != 0, (mask & 4) != 0, (mask & 8) != 0);
            assertFalse("table " + table + " twice", used[table]);
            used[table] = true;
            int[] first = {0, 1, 5, 11, 15}, last = {0, 4, 10, 14, 15};
            assertTrue(mask + " -> " + table, table >= first[on] && table <= last[on]);
            if (on == 1) assertEquals(Integer.numberOfTrailingZeros(mask) + 1, table);
        }
    }
}
