/*
 * Drives the Progress tab of a real HomeScreen under Robolectric. Each test stores score rows with
 * Host.storeRun, opens the tab, changes its spinners, check boxes or clear button through the
 * views, and then reads back the line chart, the x-axis label and the row counts of the standard
 * and fast tables. chart() turns the first data set into "label=y" pairs using the chart's own x
 * formatter, so one string assertion covers both which rows were kept and how the axis names them.
 * tab is the fragment's root view and must be fetched again whenever that view is rebuilt.
 */
package science.eal.n_backmemorytraining;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Jobs 9 and 10: the Progress tab's chart, its filters and boxes, and clearing a table. */
@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
    private static final Uri STANDARD = UserDataContract.StandardEntry.CONTENT_URI;
    private static final Uri FAST = UserDataContract.FastEntry.CONTENT_URI;
    /**
     * Reads the tables directly, apart from the UI, to confirm what a clear removed and what it
     * left.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Same pattern as the stored date column, so rows stored with it fall on today; its first five
     * characters are the HH:mm label the Time filter draws.
     */
    private final String now = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US).format(new Date());
    private ActivityController<HomeScreen> home;
    private View tab;

    @Before
    public void reset() {
        // Static fields outlive one test in the same JVM, so each test puts them back to a known
        // start.
        HomeScreen.premiumMode = false;
        HomeScreen.firstInitialization = true;
    }

    private void openProgressTab() {
        // setup() carries the activity through create, start and resume before the tab is
        // selected.
        home = Robolectric.buildActivity(HomeScreen.class).setup();
        ((TabLayout) home.get().findViewById(R.id.tab_layout)).getTabAt(1).select();
        Host.run(400);
        // Read only after the tab is selected and queued work has run, so the fragment's view is
        // the one on screen.
        tab = progress().getView();
    }

    private Fragment progress() {
        // Item 1 matches the tab index selected in openProgressTab.
        return HomeScreen.getPagerAdapter(home.get()).getItem(1);
    }

    private void click(int id) {
        tab.findViewById(id).performClick();
        Host.run(300);
    }

    /** Opens the clear-data dialog from the tab's button and checks it warns of the given table. */
    private AlertDialog clearDialog(int warning) {
        click(R.id.clear_data);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Compares against the string resource rather than literal text, so it holds in any locale
        // the resources resolve to.
        assertEquals(tab.getContext().getString(warning),
                ((TextView) dialog.findViewById(R.id.warning_message)).getText().toString());
        return dialog;
    }

    private void select(int spinner, int position) {
        ((Spinner) tab.findViewById(spinner)).setSelection(position);
        Host.run(300);
    }

    /** The chart's points as y values and their x labels from the app's formatter. */
    private String chart() {
        LineChart chart = tab.findViewById(R.id.progress_graph);
        // Covers both a cleared table and a filter that keeps no row.
        if (chart.getData() == null) return "no data";
        List<String> points = new ArrayList<>();
        XAxis x = chart.getXAxis();
        // Only the first data set is read; any further sets are ignored.
        for (Entry e : chart.getData().getDataSets()[0].getEntries()) {
            // The label comes from the axis formatter, so it is a time, a trial number or a date
            // depending on the chosen filter.
            points.add(x.getValueFormatter().getFormattedValue(e.getX(), x) + "=" + e.getY());
        }
        return String.join(" ", points);
    }

    private String xLabel() {
        return ((TextView) tab.findViewById(R.id.xlabel_text)).getText().toString();
    }

    private int count(Uri table) {
        // A null projection and selection count every row; try-with-resources closes the cursor.
        try (Cursor c = resolver.query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void progressTabChartsTwoStoredRunsWithTheirTimes() {
        // The expected y values fit n + 2 × mean of the used scores − 1.5, with −1 marking an
        // unused modality: 2 + 2 × 0.7 − 1.5 = 1.9 here, and 3 + 2 × 1 − 1.5 = 3.5 for the next
        // row.
        Host.storeRun(STANDARD, now, 2, .8, .6, -1);
        Host.storeRun(STANDARD, now, 3, 1, 1, -1);
        openProgressTab();
        String time = now.substring(0, 5);
        assertEquals(time + "=1.9 " + time + "=3.5", chart());
        // A run stored while the tab is in front is drawn without leaving it.
        Host.storeRun(STANDARD, now, 4, 1, 1, -1);
        Host.run(300);
        assertEquals(time + "=1.9 " + time + "=3.5 " + time + "=4.5", chart());
    }

    /** A row counts only when its used types are exactly the ticked ones; its score averages those. */
    @Test
    public void modalityBoxesKeepRowsOfExactlyTheTickedTypes() {
        // Rows use position and sound, position alone, and all three types; only the first matches
        // the boxes ticked by default.
        Host.storeRun(STANDARD, now, 2, .8, .6, -1);
        Host.storeRun(STANDARD, now, 2, 1, -1, -1);
        Host.storeRun(STANDARD, now, 3, 1, 1, .4);
        openProgressTab();
        String time = now.substring(0, 5);
        assertEquals(time + "=1.9", chart());
        // Unticking sound leaves position alone, which keeps only the second row: 2 + 2 × 1 − 1.5
        // = 2.5.
        click(R.id.check_sound);
        assertEquals(time + "=2.5", chart());
        click(R.id.check_sound);
        // With position, sound and colour ticked only the third row counts; its mean of 1, 1 and
        // 0.4 is 0.8, giving 3 + 1.6 − 1.5 = 3.1.
        click(R.id.check_color);
        assertEquals(time + "=3.1", chart());
        // Sound with colour matches no row, so the chart is empty.
        click(R.id.check_position);
        assertEquals("no data", chart());
    }

    /**
     * which_data position p is filter p + 1: today's runs by time, the last 20 by number, then the
     * daily best and the daily average over all time, this year, this month and the last week.
     */
    @Test
    public void tenFiltersPickAndGroupTheRuns() {
        LocalDate today = LocalDate.now(), weekAgo = today.minusDays(7);
        DateTimeFormatter stored = DateTimeFormatter.ofPattern("dd.MM.yyyy"), shown = DateTimeFormatter.ofPattern("MM/dd/yyyy");
        // The first day of a month six months away always lies in the current year, so this row
        // passes "this year" but never "this month" or the last week.
        LocalDate otherMonth = today.withDayOfMonth(1).plusMonths(today.getMonthValue() <= 6 ? 6 : -6);
        LocalDate[] days = {today.minusYears(1), otherMonth, weekAgo, today};
        // One older run at noon on each of the first three days, each scoring 1.9.
        for (int d = 0; d < 3; d++) Host.storeRun(STANDARD, "12:00 " + days[d].format(stored), 2, .8, .6, -1);
        Host.storeRun(STANDARD, now, 3, 1, 1, -1);
        Host.storeRun(STANDARD, now, 2, .5, .5, -1);
        openProgressTab();
        String time = now.substring(0, 5);
        // The default filter keeps only today's two runs and labels them by time.
        assertEquals(time + "=3.5 " + time + "=1.5", chart());
        assertEquals("Time", xLabel());
        select(R.id.which_data, 1);
        // Filter 2 numbers the last runs from 1 in stored order, including the older days.
        assertEquals("1=1.9 2=1.9 3=1.9 4=3.5 5=1.5", chart());
        assertEquals("Trial", xLabel());
        // Rows are all time, this year, this month and the last week; a run exactly seven days old
        // falls outside the last-week filter, and the year and month cells depend on today's date.
        boolean[][] kept = {{true, true, true, true},
                {false, true, weekAgo.getYear() == today.getYear(), true},
                {false, false, weekAgo.getMonth() == today.getMonth(), true},
                {false, false, false, true}};
        for (int p = 2; p < 10; p++) {
            List<String> expected = new ArrayList<>();
            for (int d = 0; d < 4; d++) {
                // Older days hold one run, so they show 1.9 either way; today shows its best 3.5
                // for positions 2 to 5 and its average (3.5 + 1.5) / 2 = 2.5 for positions 6 to 9.
                if (kept[(p - 2) % 4][d]) expected.add(days[d].format(shown) + "=" + (d < 3 ? 1.9f : p < 6 ? 3.5f : 2.5f));
            }
            select(R.id.which_data, p);
            assertEquals("position " + p, String.join(" ", expected), chart());
        }
        // Checked once after the loop, at position 9; every grouped filter uses the same label.
        assertEquals("Date", xLabel());
    }

    @Test
    public void clearDataEmptiesTheStandardTable() {
        Host.storeRun(STANDARD, now, 2, .8, .6, -1);
        Host.storeRun(FAST, now, 2, .8, .6, -1);
        openProgressTab();
        // With no table chosen the dialog names the standard table, and its positive button
        // deletes.
        clearDialog(R.string.clear_standard_data_warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
        assertEquals(0, count(STANDARD));
        assertEquals("no data", chart());
        // The fast row stored alongside survives, so clearing affects only the chosen table.
        assertEquals(1, count(FAST));
    }

    /** With Fast chosen the chart and the clear button take the fast table; Cancel deletes nothing. */
    @Test
    public void fastTableIsChartedAndClearedAlone() {
        Host.storeRun(STANDARD, now, 2, .8, .6, -1);
        Host.storeRun(FAST, now, 4, 1, 1, -1);
        openProgressTab();
        // Position 1 of which_table switches both the chart and the clear button to the fast
        // table.
        select(R.id.which_table, 1);
        assertEquals(now.substring(0, 5) + "=4.5", chart());
        // The negative button closes the dialog without deleting.
        clearDialog(R.string.clear_fast_data_warning).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(100);
        assertEquals(1, count(FAST));
        clearDialog(R.string.clear_fast_data_warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(0, count(FAST));
        assertEquals(1, count(STANDARD));
    }

    /** Each return from the background draws the chart from the loader's cursor again, and the tab keeps a single banner. */
    @Test
    public void restartsRedrawTheChartUnderOneBanner() {
        Host.storeRun(STANDARD, now, 2, .8, .6, -1);
        openProgressTab();
        for (int i = 0; i < 2; i++) {
            home.pause().stop();
            Host.run(100);
            // The chart is checked after start and before resume, so it must be drawn again by
            // then.
            home.start();
            Host.run(400);
            assertEquals(now.substring(0, 5) + "=1.9", chart());
            home.resume();
            Host.run(400);
        }
        // Two restarts leave the banner container with one child.
        assertEquals(1, ((ViewGroup) tab.findViewById(R.id.adView_progress_banner)).getChildCount());
    }

    /** The tab's view is made again while its fragment stays attached. */
    @Test
    public void viewIsMadeAgainAfterDetach() {
        Host.storeRun(STANDARD, now, 2, .8, .6, -1);
        openProgressTab();
        FragmentManager manager = progress().getParentFragmentManager();
        // commitNow applies each transaction at once; detaching tears the view down while the
        // fragment object stays in the manager.
        manager.beginTransaction().detach(progress()).commitNow();
        manager.beginTransaction().attach(progress()).commitNow();
        Host.run(400);
        // The old view belongs to the detached state, so the rebuilt one must be fetched before
        // reading the chart.
        tab = progress().getView();
        assertEquals(now.substring(0, 5) + "=1.9", chart());
    }
}
