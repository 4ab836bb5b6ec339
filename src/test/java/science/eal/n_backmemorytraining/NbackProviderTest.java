/*
 * Tests the app's content provider through the application's ContentResolver, using the standard,
 * fast and manual table URIs from UserDataContract. It covers inserted row ids, queries by row
 * URI, updates, deletes, MIME types, the date rule for score rows, change notifications and the
 * rejection of unknown URIs. run() builds a minimal score row, and column() reads one column of
 * every matching row as a comma-joined string, so each check compares a single string. Ids start
 * at 1 in each test, as the assertions expect.
 */
package science.eal.n_backmemorytraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** Job 18: the content provider behind every table the app reads and writes. */
@RunWith(RobolectricTestRunner.class)
public class NbackProviderTest {
    private static final Uri STANDARD = UserDataContract.StandardEntry.CONTENT_URI;
    private static final Uri FAST = UserDataContract.FastEntry.CONTENT_URI;
    private static final Uri MANUAL = UserDataContract.ManualEntry.CONTENT_URI;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Only date, level and position_score are set; the other score columns come from the table's
     * defaults, which read back as -1 for sound_score.
     */
    private static ContentValues run(int level) {
        ContentValues v = new ContentValues();
        v.put("date", "12:00 01.02.2026");
        v.put("n_back_level", level);
        v.put("position_score", .9);
        return v;
    }

    /**
     * Joins values in cursor order, for example "7,4" for two rows; gives an empty string when no
     * row matches.
     */
    private String column(Uri uri, String selection, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(uri, null, selection, null, null)) {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return String.join(",", values);
    }

    @Test
    public void resolverStoresReadsUpdatesAndDeletesRows() {
        assertEquals(ContentUris.withAppendedId(STANDARD, 1), resolver.insert(STANDARD, run(3)));
        Uri second = resolver.insert(STANDARD, run(4));
        assertEquals(ContentUris.withAppendedId(FAST, 1), resolver.insert(FAST, run(5)));
        // Row 2 holds level 4, yet it comes back although the selection asks for level 3, so a row
        // URI is not narrowed by an extra selection.
        assertEquals("4", column(second, "n_back_level=3", "n_back_level"));
        assertEquals("-1", column(second, null, "sound_score"));
        // In the same way, row 1 holds level 3 and the selection names level 4, yet the update
        // still changes that one row, leaving the levels "7,4".
        assertEquals(1, resolver.update(ContentUris.withAppendedId(STANDARD, 1), run(7), "n_back_level=4", null));
        assertEquals("7,4", column(STANDARD, null, "n_back_level"));
        assertEquals(1, resolver.delete(second, null, null));
        assertEquals("7", column(STANDARD, null, "n_back_level"));
        assertEquals("5", column(FAST, null, "n_back_level"));

        // The settings row exists from the start with its column defaults.
        Uri manual = ContentUris.withAppendedId(MANUAL, 1);
        // The settings row is read without ever being inserted: previous_mode 1, num_trials 20,
        // fallback_thresh 70.
        assertEquals("1|20|70", column(manual, null, "previous_mode") + "|" + column(manual, null, "num_trials")
                + "|" + column(manual, null, "fallback_thresh"));
        ContentValues level = new ContentValues();
        level.put("n_back_level_fast", 6);
        // HomeScreen's own selection and arguments pick out exactly one settings row when updating
        // the table URI.
        assertEquals(1, resolver.update(MANUAL, level, HomeScreen.selection, HomeScreen.selectionArgs));
        assertEquals("6", column(MANUAL, null, "n_back_level_fast"));
        assertEquals(1, resolver.delete(manual, null, null));
        // Once row 1 is deleted, the settings table holds no rows at all.
        assertEquals("", column(MANUAL, null, "_id"));
    }

    @Test
    public void typesFollowTheContract() {
        // Table URIs give the list type and row URIs the item type, even for id 3, which does not
        // exist.
        assertEquals(UserDataContract.StandardEntry.CONTENT_LIST_TYPE, resolver.getType(STANDARD));
        assertEquals(UserDataContract.StandardEntry.CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(STANDARD, 3)));
        assertEquals(UserDataContract.FastEntry.CONTENT_LIST_TYPE, resolver.getType(FAST));
        assertEquals(UserDataContract.FastEntry.CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(FAST, 3)));
        assertEquals(UserDataContract.ManualEntry.CONTENT_LIST_TYPE, resolver.getType(MANUAL));
        assertEquals(UserDataContract.ManualEntry.CONTENT_ITEM_TYPE, resolver.getType(ContentUris.withAppendedId(MANUAL, 3)));
    }

    /** Score rows need a date; manual_table does not. Only the score tables tell observers of writes. */
    @Test
    public void scoreRowsNeedADateAndAnnounceChanges() {
        ContentValues undated = run(2);
        undated.remove("date");
        // Both score tables refuse a row without a date, and the check at the next step shows
        // neither refused insert left a row behind.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(STANDARD, undated));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(FAST, undated));
        assertEquals("", column(STANDARD, null, "_id") + column(FAST, null, "_id"));
        ShadowContentResolver shadow = shadowOf(resolver);
        // Clears the log so that only the writes below are counted.
        shadow.getNotifiedUris().clear();
        ContentValues mode = new ContentValues();
        mode.put("previous_mode", 2);
        resolver.insert(MANUAL, mode);
        resolver.update(MANUAL, mode, null, null);
        // Inserting into and updating manual_table record no notification.
        assertTrue(shadow.getNotifiedUris().isEmpty());
        resolver.insert(FAST, run(2));
        resolver.update(STANDARD, run(3), null, null);
        resolver.update(FAST, run(3), null, null);
        resolver.delete(ContentUris.withAppendedId(FAST, 1), null, null);
        // Expected order: the FAST insert, then the FAST update of row 1, then the delete,
        // announced with its row URI; the STANDARD update has no rows to change and adds nothing.
        List<Uri> told = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri n : shadow.getNotifiedUris()) told.add(n.uri);
        // An update that changes no row announces nothing.
        assertEquals(List.of(FAST, FAST, ContentUris.withAppendedId(FAST, 1)), told);
    }

    @Test
    public void unknownUrisAreRefused() {
        // One path is under the base URI but is not a table, the other puts a non-numeric segment
        // after a table; every operation must refuse both.
        Uri other = Uri.withAppendedPath(UserDataContract.BASE_CONTENT_URI, "settings_table");
        Uri notId = Uri.withAppendedPath(STANDARD, "last");
        for (Uri uri : new Uri[]{other, notId}) {
            assertThrows(IllegalArgumentException.class, () -> resolver.query(uri, null, null, null, null));
            assertThrows(IllegalArgumentException.class, () -> resolver.insert(uri, run(2)));
            assertThrows(IllegalArgumentException.class, () -> resolver.update(uri, run(2), null, null));
            assertThrows(IllegalArgumentException.class, () -> resolver.delete(uri, null, null));
            assertThrows(IllegalArgumentException.class, () -> resolver.getType(uri));
        }
        // A row URI is refused for insert even on a known table.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(ContentUris.withAppendedId(STANDARD, 1), run(2)));
    }
}
