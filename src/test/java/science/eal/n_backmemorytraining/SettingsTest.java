/*
 * Drives the settings screen under Robolectric through its real preference fragment. Each test
 * builds HomeScreen or SettingsActivity and fetches the fragment with open. It then changes values
 * by tapping list rows and dialog items (pick) or by setting them directly (types, setValue).
 * Results are checked in three places: the preference widgets, the default SharedPreferences, and
 * row 1 of the manual table read through the content resolver. Runs stored beforehand with
 * Host.storeRun feed the level checks, and the last test reopens HomeScreen to see the chosen
 * background on the drawer header.
 */
package science.eal.n_backmemorytraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/** Job 8: the settings screen, its mode switch, fixed values, level recomputation and conflicts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Set by open; pref, value, pick and types all read through it, so open must run before any of
     * them.
     */
    private PreferenceFragment fragment;

    @Before
    public void reset() {
        // premiumMode is a static field, so it is set back here before every test rather than
        // carried over from an earlier one.
        HomeScreen.premiumMode = false;
    }

    private void open(SettingsActivity activity) {
        Host.run(100);
        // The cast means the screen is a framework PreferenceFragment, which is why it is found
        // through getFragmentManager under the content container id.
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    private String value(String key) {
        return ((ListPreference) pref(key)).getValue();
    }

    /** Taps the preference in the settings list, then the item at index in its choice dialog. */
    private void pick(String key, int index) {
        // Clicks go through the ListView, so the preference's own click handling opens its dialog.
        // Rows are matched by identity with the Preference object. A key not in the list clicks
        // nothing, and the dialog step below then acts on whichever dialog opened last.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == pref(key)) list.performItemClick(list, i, i);
        }
        Host.run(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // index is the zero-based row in the choice dialog; in the first test, num_trials row 5
        // later reads back as 30 and nback_level row 4 as 5.
        dialog.getListView().performItemClick(dialog.getListView(), index, index);
        Host.run(50);
    }

    private void types(String... values) {
        ((MultiSelectListPreference) pref("nback_types")).setValues(new HashSet<>(Arrays.asList(values)));
        Host.run(50);
    }

    private String manual(String column) {
        // The row with _id 1 must exist, since the result of moveToFirst is not checked before
        // getString.
        try (Cursor c = resolver.query(UserDataContract.ManualEntry.CONTENT_URI, null, "_id=1", null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(column));
        }
    }

    @Test
    public void drawerSettingsSwitchModesKeepingEachModesValues() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings));
        open(Host.follow(home, SettingsActivity.class));
        // Opened from the drawer, the screen starts in mode 1 with a 2.5 s trial time and the
        // trial count locked.
        assertEquals("1", value("select_mode"));
        assertEquals("2.5", value("trial_time"));
        assertFalse(pref("num_trials").isEnabled());

        // Dialog row 2: previous_mode in the manual row becomes 3 and the trial count becomes
        // editable.
        pick("select_mode", 2);
        assertEquals("3", manual("previous_mode"));
        assertTrue(pref("num_trials").isEnabled());
        // These three picks are the manual values 30 trials, level 5 and 3 s, checked after the
        // switches below.
        pick("num_trials", 5);
        pick("nback_level", 4);
        pick("trial_time", 4);

        // Leaving for row 1 writes the manual picks to the manual row; the screen then shows that
        // mode's fixed values and locks the advanced category.
        pick("select_mode", 1);
        assertEquals("30", manual("num_trials"));
        assertEquals("5", manual("n_back_level"));
        assertEquals("2", manual("previous_mode"));
        assertEquals("20", value("num_trials"));
        assertEquals("1.5", value("trial_time"));
        assertEquals("92", value("advance_thresh"));
        assertEquals("82", value("fallback_thresh"));
        assertEquals("4", value("sound_matches"));
        assertFalse(pref("category_advanced").isEnabled());

        // Coming back restores the stored manual values, not the fixed ones just shown.
        pick("select_mode", 2);
        assertEquals("30", value("num_trials"));
        assertEquals("5", value("nback_level"));
        assertEquals("3 s", pref("trial_time").getSummary().toString());
        assertTrue(pref("category_advanced").isEnabled());
    }

    /**
     * Standard and fast levels come from the newest session of the active types in their own table:
     * up after a score at or above 92 % in every type, down at or below 82 % in any, and back to 2
     * when none is found or, with the daily reset on, an earlier day's session comes first.
     */
    @Test
    public void levelIsWorkedOutFromStoredSessions() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US);
        String now = format.format(new Date());
        // substring(5) drops the HH:mm part of the formatted date and keeps the space and the day,
        // giving 12:00 on the day two days ago.
        Host.storeRun(UserDataContract.StandardEntry.CONTENT_URI, "12:00" + format.format(new Date(System.currentTimeMillis() - 2 * 86400000L)).substring(5),
                5, .95, -1, .95);
        Host.storeRun(UserDataContract.StandardEntry.CONTENT_URI, now, 3, .95, .85, -1);
        Host.storeRun(UserDataContract.StandardEntry.CONTENT_URI, now, 5, .5, -1, -1);
        Host.storeRun(UserDataContract.FastEntry.CONTENT_URI, now, 7, .9, .9, -1);
        open(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        // 3 is the level of the run scoring .95 and .85: .85 is neither at or above 92 % nor at or
        // below 82 %, so that level is kept.
        assertEquals("3", prefs.getString("nback_level", null));
        assertEquals("3", manual("n_back_level_standard"));
        types("1");
        // With type 1 alone, the run at level 5 scoring .5 is taken, and .5 at or below 82 % gives
        // 5 - 1 = 4.
        assertEquals("4", prefs.getString("nback_level", null));
        types("1", "3");
        // Types 1 and 3 are scored together only in the run from two days ago, so with the daily
        // reset on the level goes to 2.
        assertEquals("2", prefs.getString("nback_level", null));
        ((CheckBoxPreference) pref("daily_level_reset")).setChecked(false);
        // Switching to {1} and back makes the last call a change from {1}. With the reset off, the
        // old run counts: .95 in both types gives 5 + 1 = 6.
        types("1");
        types("1", "3");
        assertEquals("6", prefs.getString("nback_level", null));
        assertEquals("6", manual("n_back_level_standard"));

        types("1", "2");
        // Row 1 reads the fast table: its level 7 run scored .9 twice, between 82 % and 92 %, so 7
        // is kept and written to the fast column.
        pick("select_mode", 1);
        assertEquals("7", prefs.getString("nback_level", null));
        assertEquals("7", manual("n_back_level_fast"));
    }

    /** Sports or flag images cannot go with colour and image both on: the image type goes back to shapes, the level stays. */
    @Test
    public void imageTypeConflictSetsShapes() {
        Host.storeRun(UserDataContract.StandardEntry.CONTENT_URI, new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US).format(new Date()),
                3, .95, -1, .95, .95);
        open(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        types("1", "3", "4");
        // .95 in each of types 1, 3 and 4 is at or above 92 %, so 3 + 1 = 4.
        assertEquals("4", prefs.getString("nback_level", null));
        ((ListPreference) pref("image_type")).setValue("2");
        Host.run(50);
        // Image type 2 with these types is refused: the value returns to 1 with the first error
        // toast, and the level and its standard column stay at 4.
        assertEquals("1", prefs.getString("image_type", null));
        assertEquals(fragment.getString(R.string.toast_error_1), ShadowToast.getTextOfLatestToast());
        assertEquals("4", prefs.getString("nback_level", null));
        assertEquals("4", manual("n_back_level_standard"));
        types("1", "3");
        ((ListPreference) pref("image_type")).setValue("3");
        // Without type 4 the change to 3 is accepted; turning type 4 on afterwards then resets the
        // image type from the other side, with the second toast.
        Host.run(50);
        assertEquals("3", prefs.getString("image_type", null));
        types("1", "3", "4");
        // Read from the ListPreference itself, so the widget and not only the stored string shows
        // 1.
        assertEquals("1", value("image_type"));
        assertEquals(fragment.getString(R.string.toast_error_2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gradientBackgroundReachesHomeScreen() {
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        HomeScreen home = controller.get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        // HomeScreen is paused and stopped while settings are open, so restart().resume() below
        // runs its return path before the header is read.
        controller.pause().stop();
        open(Host.follow(home, SettingsActivity.class));
        // Background row 1, direction row 3 and first colour row 2 come out as backgroundType 2,
        // gradientDirection 4 and the colour #1e88e5.
        pick("background_type", 1);
        pick("gradient_direction", 3);
        pick("background_1", 2);
        assertEquals("Dark red", pref("background_2").getSummary().toString());
        assertEquals(2, HomeScreen.backgroundType);
        assertEquals(4, HomeScreen.gradientDirection);
        controller.restart().resume();
        GradientDrawable header = (GradientDrawable) nav.getHeaderView(0).getBackground();
        // Direction 4 appears as a bottom-left to top-right gradient; the first colour is stored
        // in preferences as a colour int, not a string.
        assertEquals(GradientDrawable.Orientation.BL_TR, header.getOrientation());
        assertEquals(Color.parseColor("#1e88e5"), header.getColors()[0]);
        assertEquals(Color.parseColor("#1e88e5"), prefs.getInt("background_1", 0));
    }
}
