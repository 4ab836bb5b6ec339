/*
 * Checks the daily level reset that HomeScreen performs as it opens. Each test stores a dated run
 * in the standard or fast table and opens HomeScreen in a mode. It then reads the two level
 * columns of the manual table and the nback_level preference. Levels start at 5 and 6 and the
 * preference at 4, so a change to 2 shows the reset.
 */
package science.eal.n_backmemorytraining;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Job 11, the daily reset: HomeScreen's TaskFragment sets the standard or fast level back to 2 on a new day. */
@RunWith(RobolectricTestRunner.class)
public class TaskFragmentTest {
    /**
     * A fixed past date, so the stored run always lies on an earlier day than the test.
     */
    private static final String LAST_YEAR = "12:00 01.01.2020";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        HomeScreen.premiumMode = false;
        // nback_level 4 differs from 2, so a reset of the preference can be told apart from no
        // change.
        prefs.edit().putBoolean("first_run", false).putString("nback_level", "4").apply();
        ContentValues levels = new ContentValues();
        levels.put("n_back_level_standard", 5);
        levels.put("n_back_level_fast", 6);
        // Uses HomeScreen's own selection and arguments, so the same manual row is updated.
        resolver.update(UserDataContract.ManualEntry.CONTENT_URI, levels, HomeScreen.selection, HomeScreen.selectionArgs);
    }

    /** Stores a run dated date in table, then opens the home screen in the given mode and lets its loaders finish. */
    private void openHome(String mode, Uri table, String date) {
        ContentValues run = new ContentValues();
        run.put("date", date);
        run.put("n_back_level", 5);
        resolver.insert(table, run);
        // The mode is written before the activity is built, so it is in place for the first setup.
        prefs.edit().putString("select_mode", mode).apply();
        Robolectric.buildActivity(HomeScreen.class).setup();
        Host.run(500);
    }

    private int level(String column) {
        try (Cursor c = resolver.query(UserDataContract.ManualEntry.CONTENT_URI, new String[]{column}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void standardLevelGoesBackToTwoOnANewDay() {
        openHome("1", UserDataContract.StandardEntry.CONTENT_URI, LAST_YEAR);
        // Mode 1 with an old standard run: only the standard column drops to 2, fast keeps 6, and
        // nback_level follows to 2.
        assertEquals(2, level("n_back_level_standard"));
        assertEquals(6, level("n_back_level_fast"));
        assertEquals("2", prefs.getString("nback_level", null));
    }

    @Test
    public void fastLevelGoesBackToTwoOnANewDay() {
        openHome("2", UserDataContract.FastEntry.CONTENT_URI, LAST_YEAR);
        assertEquals(2, level("n_back_level_fast"));
        // Mode 2 reads the fast table instead: fast becomes 2 and standard keeps 5.
        assertEquals(5, level("n_back_level_standard"));
    }

    @Test
    public void levelsStayOnTheSameDayForTheOtherTableAndInManualMode() {
        String now = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US).format(new Date(System.currentTimeMillis()));
        openHome("1", UserDataContract.StandardEntry.CONTENT_URI, now);
        // Each openHome adds a run, so the three cases stack in one test: a today run in mode 1,
        // an old standard run in mode 2 and an old fast run in mode 3; none of them changes a
        // level.
        openHome("2", UserDataContract.StandardEntry.CONTENT_URI, LAST_YEAR);
        openHome("3", UserDataContract.FastEntry.CONTENT_URI, LAST_YEAR);
        assertEquals(5, level("n_back_level_standard"));
        assertEquals(6, level("n_back_level_fast"));
        assertEquals("4", prefs.getString("nback_level", null));
    }
}
