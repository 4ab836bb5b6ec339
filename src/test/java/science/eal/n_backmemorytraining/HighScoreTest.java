/*
 * Drives the app through Robolectric with a premium user signed in through PremiumTest. Scores are
 * seeded straight into the database under high_scores/<mode>/table_<n>, the Records tab is opened,
 * and the names its list shows are read back after the looper runs. Scores are written through
 * RunActivity.writeTrialToFirebase, either by a played run or by a direct call. The user's own
 * entry is read back through PremiumTest.db. setUp resets the shared premium state and the
 * preferences before each test.
 */
package science.eal.n_backmemorytraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Job 14 (online high scores) and HighScore's rules: age, best-first order. */
@RunWith(RobolectricTestRunner.class)
public class HighScoreTest {
    /**
     * The signed-in user's own entry; its key is the test email with @ and . replaced by _.
     */
    private static final String MINE = "high_scores/standard/table_5/ada_x_org";

    @Before
    public void setUp() throws Exception {
        PremiumTest.reset();
        // A short trial time lets a played run finish within the polling below, and first_run
        // false keeps the first-run welcome dialog from opening.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("trial_time", "0.08").putBoolean("first_run", false).commit();
    }

    private static DatabaseReference table(String mode, int n) {
        return FirebaseDatabase.getInstance().getReference().child("high_scores").child(mode).child("table_" + n);
    }

    private static HighScore score(String uid, double value) {
        // The uid doubles as the display name, so the names listed are the uids given here.
        return new HighScore(uid, value, uid, 1, "-", "Oslo", "Norway");
    }

    /** A signed-in premium HomeScreen showing its Records tab, as a player checks it before playing. */
    private static HomeScreen records() throws Exception {
        HomeScreen home = PremiumTest.signedIn("Ada", "ada@x.org");
        // Host.next takes the RegisterUser intent that signing in starts.
        Host.next(home); // RegisterUser, left unanswered
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Tab 2 is Records.
        Host.run(200);
        return home;
    }

    private static List<String> listed(HomeScreen home) {
        // Lets pending database callbacks update the list before its rows are read.
        Host.run(200);
        RecyclerView list = home.findViewById(R.id.records_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.records_textView_displayName)).getText().toString());
        }
        return names;
    }

    @Test
    public void premiumRunWritesScoreAndRecordsListIt() throws Exception {
        // Only standard/table_5 shows at first; table_1 and the fast mode are reached later
        // through the sound check and the mode spinner.
        table("standard", 5).child("zed").setValue(score("Zed", 9.0));
        table("standard", 5).child("amy").setValue(score("Amy", 0.2));
        table("standard", 1).child("pat").setValue(score("Pat", 3.0));
        table("fast", 1).child("fay").setValue(score("Fay", 3.0));
        HomeScreen home = records();
        // Highest score first.
        assertEquals(Arrays.asList("Zed", "Amy"), listed(home));

        home.findViewById(R.id.play_button_2).performClick();
        Host.run(700);
        Host.follow(home, RunActivity.class);
        // A run without answers at level 2 scores (0 - 0.5) * 2 + 1.5 = 0.5.
        for (int i = 0; i < 100 && PremiumTest.db(MINE) == null; i++) {
            // Up to 100 rounds of 200 ms give the run time to finish and write its score.
            Host.run(200);
        }
        Map<?, ?> mine = (Map<?, ?>) PremiumTest.db(MINE);
        assertEquals(0.5, (Double) mine.get("score"), 1e-9);
        assertEquals("Ada", mine.get("displayName"));

        // The new 0.5 falls between 9.0 and 0.2, and the open list picks it up without the tab
        // being reopened.
        assertEquals(Arrays.asList("Zed", "Ada", "Amy"), listed(home));
        // The sound check switches the list to standard/table_1.
        home.findViewById(R.id.records_check_sound).performClick();
        assertEquals(Collections.singletonList("Pat"), listed(home));
        ((Spinner) home.findViewById(R.id.records_which_mode)).setSelection(1);
        // Spinner position 1 is the fast mode, and the sound check stays on, so fast/table_1
        // shows.
        assertEquals(Collections.singletonList("Fay"), listed(home));
    }

    /** An empty table takes the first score; after that only a better score replaces the stored one. */
    @Test
    public void onlyBetterScoreReplacesStoredOne() throws Exception {
        HomeScreen home = records();
        // A bare RunActivity serves only as the context for the static write.
        ActivityController<RunActivity> run = Robolectric.buildActivity(RunActivity.class).setup();
        // Position and sound both perfect at level 2 weigh (1 - 0.5) * 2 + 1.5 = 2.5.
        RunActivity.writeTrialToFirebase(run.get(), 1, 1, 0, 0);
        Host.run(100);
        assertEquals(2.5, (Double) ((Map<?, ?>) PremiumTest.db(MINE)).get("score"), 1e-9);
        assertEquals(Collections.singletonList("Ada"), listed(home));
        // Both at 0 give (0 - 0.5) * 2 + 1.5 = 0.5, which is less than 2.5, so the stored score
        // stays.
        RunActivity.writeTrialToFirebase(run.get(), 0, 0, 0, 0);
        Host.run(100);
        assertEquals(2.5, (Double) ((Map<?, ?>) PremiumTest.db(MINE)).get("score"), 1e-9);

        // The stored entry is lowered to 2.0 directly in the database; the next 2.5 is better and
        // replaces it.
        table("standard", 5).child("ada_x_org").setValue(score("ada_x_org", 2.0));
        Host.run(100);
        RunActivity.writeTrialToFirebase(run.get(), 1, 1, 0, 0);
        Host.run(100);
        assertEquals(2.5, (Double) ((Map<?, ?>) PremiumTest.db(MINE)).get("score"), 1e-9);
        run.pause().stop().destroy();
    }

    /** A premium run with nobody signed in writes no score and goes on. */
    @Test
    public void signedOutPremiumRunWritesNoScore() throws Exception {
        HomeScreen.premiumMode = true;
        ActivityController<RunActivity> run = Robolectric.buildActivity(RunActivity.class).setup();
        RunActivity.writeTrialToFirebase(run.get(), 1, 1, 0, 0);
        Host.run(100);
        // Nothing at all appears under high_scores.
        assertNull(PremiumTest.db("high_scores"));
        run.pause().stop().destroy();
    }

    @Test
    public void ageCountsOnlyBirthdaysReached() {
        // One day before the birthday, that year is not yet counted; on the day itself it is.
        assertEquals(23, HighScore.calculateAge("05/20/2000", "05/19/2024"));
        assertEquals(24, HighScore.calculateAge("05/20/2000", "05/20/2024"));
        // A birthday two days ahead still falls short, even though it is in a later month.
        assertEquals(23, HighScore.calculateAge("06/01/2000", "05/30/2024"));
        assertEquals(24, HighScore.calculateAge("04/30/2000", "05/01/2024"));
    }

    @Test
    public void scoresOrderByValue() {
        List<HighScore> scores = new ArrayList<>(Arrays.asList(score("b", 2.5), score("c", 4.0), score("a", 0.5)));
        Collections.sort(scores);
        // compareTo sorts ascending, lowest first, while the Records list shows the highest first.
        assertEquals("a", scores.get(0).getUID());
        assertEquals("c", scores.get(2).getUID());
        // Equal values compare as 0, whatever the uid.
        assertEquals(0, score("d", 1.0).compareTo(score("e", 1.0)));
    }
}
