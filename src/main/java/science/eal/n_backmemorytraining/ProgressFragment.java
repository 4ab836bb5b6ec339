/*
 * A screen that charts n-back training scores from one of two stored tables, standard or fast,
 * read through CursorLoaders. Two spinners pick the table and one of ten views (today's trials,
 * the last 20 trials, or daily highs or averages over all time, this year, this month or this
 * week). Four checkboxes pick which categories must have been in play. Any change restarts the
 * loader for the chosen table, and onLoadFinished hands the cursor to updateGraph, which filters
 * and groups the rows and sets the chart data. Listeners are attached in onResume and detached in
 * onPause, and a banner ad is rebuilt on each start unless premium mode is on.
 */
package science.eal.n_backmemorytraining;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ProgressFragment extends Fragment implements
		AdapterView.OnItemSelectedListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader ids, passed to LoaderManager and matched again in onCreateLoader and onLoadFinished
	 * to tell the two tables apart.
	 */
	private static final int STANDARD_LOADER_PROGRESS = 2;
	private static final int FAST_LOADER_PROGRESS = 3;

	/**
	 * Filter codes for the data spinner: each code is its spinner position plus one, and
	 * updateGraph tests the ranges 3 to 6 (daily high) and 7 to 10 (daily average), so the values
	 * must stay in this order.
	 */
	private static final int TODAYS_TRIALS = 1;
	private static final int RECENT_TRIALS = 2;
	private static final int DAILY_HIGH_ALL_TIME = 3;
	private static final int DAILY_HIGH_YEAR = 4;
	private static final int DAILY_HIGH_MONTH = 5;
	private static final int DAILY_HIGH_WEEK = 6;
	private static final int DAILY_AVERAGE_ALL_TIME = 7;
	private static final int DAILY_AVERAGE_YEAR = 8;
	private static final int DAILY_AVERAGE_MONTH = 9;
	private static final int DAILY_AVERAGE_WEEK = 10;

	/**
	 * Layout AdView used as the container the created banner is added into; loadAds does nothing
	 * while it is null.
	 */
	private AdView progressBannerContainer;

	/**
	 * Banner built by loadAds; any earlier one is removed and destroyed before a new one is built.
	 */
	private AdView mAdViewProgressBanner;

	/**
	 * Request built by initializeAds; while null, loadAds still builds a banner but neither loads
	 * it nor adds it.
	 */
	private AdRequest adRequest;

	private ArrayAdapter<CharSequence> adapterWhichData;
	private ArrayAdapter<CharSequence> adapterWhichTable;
	private AppCompatCheckBox checkColor;
	private CompoundButton.OnCheckedChangeListener checkColorChangeListener;
	private AppCompatCheckBox checkImage;
	private CompoundButton.OnCheckedChangeListener checkImageChangeListener;
	private AppCompatCheckBox checkPosition;
	private CompoundButton.OnCheckedChangeListener checkPositionChangeListener;
	private AppCompatCheckBox checkSound;
	private CompoundButton.OnCheckedChangeListener checkSoundChangeListener;
	private Button clearDataButton;
	private View.OnClickListener clearDataButtonListener;
	private LineChart chart;
	private CursorLoader fastLoader;

	private IAxisValueFormatter otherFormatter;
	private IAxisValueFormatter recentTrialsFormatter;

	private Spinner spinnerWhichData;
	private Spinner spinnerWhichTable;
	private CursorLoader standardLoader;
	private IAxisValueFormatter todaysTrialsFormatter;
	/**
	 * Root view of this fragment, kept so onStart can set its background.
	 */
	private WeakReference<View> viewRef;
	private TextView xLabel;
	private XAxis xAxis;
	private int whichTable = HomeScreen.STANDARD_MODE;
	private int whichData = TODAYS_TRIALS;
	/**
	 * Default filter: only rows that used position and sound, and did not use color or image, are
	 * plotted.
	 */
	private boolean checkedPosition = true;
	private boolean checkedSound = true;
	private boolean checkedColor = false;
	private boolean checkedImage = false;
	/**
	 * True until the first onItemSelected call, which then does not restart the loader.
	 */
	private boolean onCreateUpdates = true;
	private WeakReference<HomeScreen> activityRef;
	/**
	 * One x-axis label per plotted point, filled by updateGraph and read by index in the time and
	 * date formatters, so it must be rebuilt in step with the chart entries.
	 */
	private ArrayList<String> xLabels;
	private WeakReference<Context> contextRef;

	public ProgressFragment() {
	}

	/**
	 * Needs the views and listeners made in onCreateView; after clearListeners has run these
	 * fields are null until a new view is created.
	 */
	private void attachListeners() {
		adapterWhichData.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerWhichData.setAdapter(adapterWhichData);
		// Filter codes start at 1 and spinner positions at 0, so code 3 (daily high, all time)
		// selects position 2.
		spinnerWhichData.setSelection(whichData - 1);
		spinnerWhichData.setOnItemSelectedListener(this);
		adapterWhichTable.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerWhichTable.setAdapter(adapterWhichTable);
		spinnerWhichTable.setSelection(whichTable == HomeScreen.FAST_MODE ? 1 : 0);
		spinnerWhichTable.setOnItemSelectedListener(this);
		checkPosition.setOnCheckedChangeListener(checkPositionChangeListener);
		checkSound.setOnCheckedChangeListener(checkSoundChangeListener);
		checkColor.setOnCheckedChangeListener(checkColorChangeListener);
		checkImage.setOnCheckedChangeListener(checkImageChangeListener);
		clearDataButton.setOnClickListener(clearDataButtonListener);
	}

	/**
	 * Only drops the references; detachListeners is what unhooks the listeners from the views.
	 */
	private void clearListeners() {
		spinnerWhichTable = null;
		adapterWhichTable = null;
		spinnerWhichData = null;
		adapterWhichData = null;
		checkPosition = null;
		checkSound = null;
		checkColor = null;
		checkImage = null;
		checkPositionChangeListener = null;
		checkSoundChangeListener = null;
		checkColorChangeListener = null;
		checkImageChangeListener = null;
		clearDataButton = null;
		clearDataButtonListener = null;
	}

	/**
	 * Undoes attachListeners, so no spinner, checkbox or button callback reaches the fragment
	 * while it is paused.
	 */
	private void detachListeners() {
		spinnerWhichData.setAdapter(null);
		spinnerWhichData.setOnItemSelectedListener(null);
		adapterWhichData.setDropDownViewResource(0);
		spinnerWhichTable.setAdapter(null);
		spinnerWhichTable.setOnItemSelectedListener(null);
		adapterWhichTable.setDropDownViewResource(0);
		checkPosition.setOnCheckedChangeListener(null);
		checkSound.setOnCheckedChangeListener(null);
		checkColor.setOnCheckedChangeListener(null);
		checkImage.setOnCheckedChangeListener(null);
		clearDataButton.setOnClickListener(null);
	}

	/**
	 * Averages the scores of the checked categories, subtracts 0.5, doubles that and adds n_back
	 * minus 0.5, so category averages from 0.5 to 1 map onto n_back - 0.5 to n_back + 0.5. With
	 * n_back 2, position 0.8 and sound 0.6 both checked: average 0.7, minus 0.5 is 0.2, doubled is
	 * 0.4, plus 1.5 gives 1.9.
	 */
	private double calcScore(final int n_back, double position_score, final double sound_score, final double color_score, final double image_score) {
		int num_used = 0;
		if (checkedPosition) {
			num_used += 1;
		} else {
			// An unchecked position score is zeroed here because position_score doubles as the
			// running sum for the other categories.
			position_score = 0;
		}
		if (checkedSound) {
			position_score += sound_score;
			num_used += 1;
		}
		if (checkedColor) {
			position_score += color_score;
			num_used += 1;
		}
		if (checkedImage) {
			position_score += image_score;
			num_used += 1;
		}
		// num_used counts only the checked categories, so an unchecked category's score never
		// enters the average.
		final double combinedAverageScores = (position_score / num_used) - .5;
		final double score = (2 * combinedAverageScores) + (n_back - .5);
		return score;
	}

	/**
	 * Builds the chart from the cursor rows for the given filter code. The cursor belongs to its
	 * loader, which may hand it over again, so it is left before its first row in every case.
	 */
	private void updateGraph(final Cursor cursor, final int filter) {
		try {
			final ArrayList<Double[]> scores = new ArrayList<>();
			final ArrayList<Entry> values = new ArrayList<>();

			if (chart != null) {
				chart.clear();
			}

			if (xLabels != null) {
				xLabels.clear();
			}

			if (cursor != null) {

				// Array positions 0 to 6 are the fixed slots the loop below reads by number, so
				// this order must match columnIndices[1] to [6].
				final int[] columnIndices = new int[]{
						cursor.getColumnIndex("_id"),
						cursor.getColumnIndex("date"),
						cursor.getColumnIndex("n_back_level"),
						cursor.getColumnIndex("position_score"),
						cursor.getColumnIndex("sound_score"),
						cursor.getColumnIndex("color_score"),
						cursor.getColumnIndex("image_score")
				};

				// With no rows the chart keeps the no-data text, because chart.clear ran above and
				// no data is set.
				final int BASE_SIZE = cursor.getCount();

				if (BASE_SIZE > 0) {

					final ArrayList<String> dates = new ArrayList<>(BASE_SIZE);
					final ArrayList<Integer> n_backs = new ArrayList<>(BASE_SIZE);
					final ArrayList<Double> position_scores = new ArrayList<>(BASE_SIZE);
					final ArrayList<Double> sound_scores = new ArrayList<>(BASE_SIZE);
					final ArrayList<Double> color_scores = new ArrayList<>(BASE_SIZE);
					final ArrayList<Double> image_scores = new ArrayList<>(BASE_SIZE);

					//Load data from cursor into ArrayLists so they can be filtered
					//before being used to plot data. Keeps only entries whose used
					//categories (score not -1) match the settings under the filter button.
					int index = 0;
					while (cursor.moveToNext()) {
						final double position_score = cursor.getDouble(columnIndices[3]);
						final double sound_score = cursor.getDouble(columnIndices[4]);
						final double color_score = cursor.getDouble(columnIndices[5]);
						final double image_score = cursor.getDouble(columnIndices[6]);

						boolean validData = true;
						// A row is kept only if the categories it used, marked by a score other
						// than -1, are exactly the checked ones. With position and sound checked,
						// a row with color 0.7 is dropped because color was used but is unchecked,
						// and so is a row whose sound score is -1.
						if ((checkedPosition && (position_score == -1)) || (!checkedPosition && (position_score != -1))) {
							validData = false;
						}
						if ((checkedSound && (sound_score == -1)) || (!checkedSound && (sound_score != -1))) {
							validData = false;
						}
						if ((checkedColor && (color_score == -1)) || (!checkedColor && (color_score != -1))) {
							validData = false;
						}
						if ((checkedImage && (image_score == -1)) || (!checkedImage && (image_score != -1))) {
							validData = false;
						}

						if (validData) {
							// index always equals the list size here, so each add appends.
							dates.add(index, cursor.getString(columnIndices[1]));
							n_backs.add(index, cursor.getInt(columnIndices[2]));
							position_scores.add(index, position_score);
							sound_scores.add(index, sound_score);
							color_scores.add(index, color_score);
							image_scores.add(index, image_score);
							index++;
						}
					}

					//Current date in the same format as the stored dates
					final SimpleDateFormat fullDateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US);
					// In this pattern characters 0 to 4 are the time, 6 to 7 the day, 9 to 10 the
					// month and 12 to 15 the year; formatDate, isSameYear, isSameMonth and
					// isSameWeek all slice at these offsets.
					final String sysDate = fullDateFormat.format(new Date());

					//Filter out dates if necessary
					if (filter == DAILY_AVERAGE_YEAR || filter == DAILY_HIGH_YEAR) {
						int i = 0;
						// i only advances when a row is kept, because a removal shifts the next
						// row down into slot i.
						while (dates.size() != 0 && dates.size() > i) {
							if (!isSameYear(sysDate, dates.get(i))) {
								dates.remove(i);
								n_backs.remove(i);
								position_scores.remove(i);
								sound_scores.remove(i);
								color_scores.remove(i);
								image_scores.remove(i);
							} else {
								i++;
							}
						}

					} else if (filter == DAILY_HIGH_MONTH || filter == DAILY_AVERAGE_MONTH) {
						int i = 0;
						while (dates.size() != 0 && dates.size() > i) {
							if (!isSameMonth(sysDate, dates.get(i))) {
								dates.remove(i);
								n_backs.remove(i);
								position_scores.remove(i);
								sound_scores.remove(i);
								color_scores.remove(i);
								image_scores.remove(i);
							} else {
								i++;
							}

						}
					} else if (filter == DAILY_HIGH_WEEK || filter == DAILY_AVERAGE_WEEK) {
						int i = 0;
						while (dates.size() != 0 && dates.size() > i) {
							if (!isSameWeek(sysDate, dates.get(i))) {
								dates.remove(i);
								n_backs.remove(i);
								position_scores.remove(i);
								sound_scores.remove(i);
								color_scores.remove(i);
								image_scores.remove(i);
							} else {
								i++;
							}

						}
					}

					final int size = dates.size();
					if (size > 0) {
						// Today's view keeps the trailing run of rows for which
						// HomeScreen.isNewDay returns false. If it returns true for the newest
						// row, nothing is kept.
						if (filter == TODAYS_TRIALS) {
							if (!HomeScreen.isNewDay(sysDate, dates.get(dates.size() - 1))) {
								// Sentinel for no earlier-day row found, in which case every row
								// is kept.
								int firstNewDay = 99999999;
								for (int i = size - 1; i >= 0; i--) {
									if (HomeScreen.isNewDay(sysDate, dates.get(i))) {
										firstNewDay = i;
										break;
									}
								}

								// Removes every row up to and including the newest earlier-day
								// row. With 5 rows where rows 3 and 4 are today and row 2 is not,
								// firstNewDay is 2, three rows go and two remain.
								if (size > 1 && firstNewDay != 99999999) {
									for (int i = 0; i <= firstNewDay; i++) {
										if (dates.size() != 0) {
											dates.remove(0);
											n_backs.remove(0);
											position_scores.remove(0);
											sound_scores.remove(0);
											color_scores.remove(0);
											image_scores.remove(0);
										}
									}
								}
							} else {
								dates.clear();
								n_backs.clear();
								position_scores.clear();
								sound_scores.clear();
								color_scores.clear();
								image_scores.clear();
							}

						} else if (filter == RECENT_TRIALS) {
							int i = 0;
							// Keeps the newest 20 rows. With 25 rows the loop runs for i from 0 to
							// 4, removing 5 from the front. With 20 or fewer, nothing is removed.
							while ((i <= size - 21) && (i < size)) {
								dates.remove(0);
								n_backs.remove(0);
								position_scores.remove(0);
								sound_scores.remove(0);
								color_scores.remove(0);
								image_scores.remove(0);
								i++;
							}

						} else if (filter >= DAILY_HIGH_ALL_TIME && filter <= DAILY_HIGH_WEEK) {
							// Groups consecutive rows by their date, formatted as month/day/year,
							// and keeps the highest score of each day in scores, one label per
							// day. Rows with equal dates are only grouped if they are adjacent in
							// cursor order.
							String currentDate = dates.get(0).substring(6, 16);
							currentDate = formatDate(currentDate);
							xLabels.add(currentDate);
							double average = calcScore(n_backs.get(0), position_scores.get(0), sound_scores.get(0), color_scores.get(0), image_scores.get(0));
							int index2 = 0;
							// The first row is seen again at i = 0 with the same date and an equal
							// score, so this entry is not replaced.
							scores.add(new Double[]{average, 1.0});

							for (int i = 0; i < dates.size(); i++) {
								String date = dates.get(i);
								date = date.substring(6, 16);
								date = formatDate(date);
								final double score = calcScore(n_backs.get(i), position_scores.get(i), sound_scores.get(i), color_scores.get(i), image_scores.get(i));
								if (!date.equals(currentDate)) {
									index2++;
									currentDate = date;
									xLabels.add(currentDate);
									scores.add(index2, new Double[]{score, 1.0});
									continue;
								}

								if (score > scores.get(index2)[0]) {
									scores.set(index2, new Double[]{score, 1.0});
								}
							}
						} else if (filter >= DAILY_AVERAGE_ALL_TIME && filter <= DAILY_AVERAGE_WEEK) {
							// Same grouping as the daily highs, but each scores entry becomes the
							// day's mean score paired with its row count.
							String currentDate = dates.get(0).substring(6, 16);
							currentDate = formatDate(currentDate);
							xLabels.add(0, currentDate);
							final double average = calcScore(n_backs.get(0), position_scores.get(0), sound_scores.get(0), color_scores.get(0), image_scores.get(0));
							int index2 = 0;
							double sum = 0;
							int numdays = 0;
							// Placeholder for the first day. At i = 0 the date matches, so sum and
							// numdays start from that row.
							scores.add(new Double[]{average, 1.0});

							for (int i = 0; i < dates.size(); i++) {
								String date = dates.get(i);
								date = date.substring(6, 16);
								date = formatDate(date);
								final double score = calcScore(n_backs.get(i), position_scores.get(i), sound_scores.get(i), color_scores.get(i), image_scores.get(i));
								if (!date.equals(currentDate)) {
									//store the finished day's average and start a new day
									scores.set(index2, new Double[]{sum / numdays, ((double) numdays)});
									xLabels.add(date);
									index2++;
									sum = score;
									scores.add(new Double[]{sum, 1.0});
									currentDate = date;
									numdays = 1;
									continue;
								}

								numdays++;
								sum += score;
								// The last day is only closed here when its final row continues
								// that day. A last row that starts a new day was already stored as
								// its own one-row average.
								if (i == dates.size() - 1) {
									scores.set(index2, new Double[]{sum / numdays, ((double) numdays)});
								}
							}
						}
					}


					// Thinning works on the per-row lists. The daily views plot scores, which this
					// step leaves untouched.
					if ((dates.size() > 30)) {

						//thin out the entries evenly until only 30 remain
						final int diff = dates.size() - 30;
						int countDays = dates.size();
						// Every mod-th row still in place is removed until diff rows are gone.
						// With 45 rows, diff is 15 and mod is 3, so the walk keeps two rows, drops
						// one and repeats, leaving 30. With 31 rows, mod is 31 and only the last
						// row goes.
						final double mod = Math.floor(((double) countDays) / diff);

						countDays = 0;
						int coutDates = 1;
						int removed = 0;
						while (true) {
							if ((countDays < dates.size()) && (removed < diff)) {
								// countDays does not advance after a removal, since the next row
								// has moved into that slot.
								if (coutDates == mod) {
									coutDates = 1;
									removed++;
									dates.remove(countDays);
									n_backs.remove(countDays);
									position_scores.remove(countDays);
									sound_scores.remove(countDays);
									color_scores.remove(countDays);
									image_scores.remove(countDays);
								} else {
									coutDates++;
									countDays++;
								}
							} else break;
						}

					}
					// dates still holds the rows behind the daily views, so a non-empty dates also
					// means scores is non-empty.
					if (dates.size() > 0) {
						if (filter == TODAYS_TRIALS) {
							for (int i = 0; i < dates.size(); i++) {
								String date = dates.get(i);
								// Characters 0 to 4 are the time of day, which
								// todaysTrialsFormatter shows at each point's index.
								date = date.substring(0, 5);
								xLabels.add(date);
								final double score = calcScore(n_backs.get(i), position_scores.get(i), sound_scores.get(i), color_scores.get(i), image_scores.get(i));
								// The x value is the list index, matching the index into xLabels
								// and granularity 1 on the axis.
								values.add(new Entry(i, ((float) (score))));
							}
							// Label count follows the point count so each point gets a label; -45
							// degrees tilts the time labels.
							xAxis.setValueFormatter(todaysTrialsFormatter);
							xAxis.setLabelCount(dates.size(), false);
							xAxis.setLabelRotationAngle(-45);
						} else if (filter == RECENT_TRIALS) {
							for (int i = 0; i < dates.size(); i++) {
								final double score = calcScore(n_backs.get(i), position_scores.get(i), sound_scores.get(i), color_scores.get(i), image_scores.get(i));
								values.add(new Entry(i, ((float) (score))));
							}
							// This formatter shows x + 1 as a trial number, so the 20 recent
							// trials read 1 to 20 and xLabels is not used.
							xAxis.setValueFormatter(recentTrialsFormatter);
							xAxis.setLabelCount(dates.size(), false);
							xAxis.setLabelRotationAngle(0);
						} else {
							// One point per day from the daily high or average grouping; xLabels
							// holds one date per day in the same order.
							for (int i = 0; i < scores.size(); i++) {
								final double score = scores.get(i)[0];
								values.add(new Entry(i, ((float) (score))));
							}
							xAxis.setValueFormatter(otherFormatter);
							xAxis.setLabelRotationAngle(-45);
							xAxis.setLabelCount(scores.size(), false);
						}
						// The data set label is never shown, because the legend is disabled in
						// onCreateView.
						final LineDataSet set1 = new LineDataSet(values, "Label");
						set1.setColor(Color.RED);
						set1.setValueTextColor(Color.BLACK);
						set1.setDrawValues(true);

						final LineData data = new LineData(set1);
						data.setDrawValues(true);
						chart.setData(data);
					}

				}
				// Redraws either the new data or, after the clear above, the no-data text.
				chart.invalidate();
			} else
				Log.w("ProgressFragment", "Cursor Null");
		} finally {
			if (cursor != null)
				cursor.moveToPosition(-1);
		}
	}

	private String formatDate(final String date) {
		// Turns "dd.MM.yyyy" into "MM/dd/yyyy" for the daily labels.
		return date.substring(3, 5) + '/' + date.substring(0, 2) + '/' + date.substring(6, 10);
	}

	private boolean isSameYear(final String systemDate, final String entryDate) {
		// Characters 12 to 15 are the four-digit year in the "HH:mm dd.MM.yyyy" format.
		return systemDate.substring(12, 16).equals(entryDate.substring(12, 16));
	}

	/**
	 * Characters 9 to 11 are the month, and the year must match too.
	 */
	private boolean isSameMonth(final String systemDate, final String entryDate) {
		return isSameYear(systemDate, entryDate) && systemDate.substring(9, 11).equals(entryDate.substring(9, 11));
	}

	/**
	 * True when the entry lies less than seven days before systemDate. In the same month, system
	 * day 16 against entry day 10 passes (16 < 17) but day 17 does not. Across one month, entry
	 * day 28 of a 30-day month and system day 3 give 30 - 28 + 3 = 5 < 7, which passes. From
	 * another year only December entries count, in January of the next year, the same way.
	 */
	private boolean isSameWeek(final String systemDate, final String entryDate) {
		if (isSameYear(systemDate, entryDate)) {
			if (isSameMonth(systemDate, entryDate)) {
				final int sysDay = Integer.parseInt(systemDate.substring(6, 8));
				final int entryDay = Integer.parseInt(entryDate.substring(6, 8));
				return (sysDay < (7 + entryDay));
			} else {
				final int sysMonth = Integer.parseInt(systemDate.substring(9, 11));
				final int entryMonth = Integer.parseInt(entryDate.substring(9, 11));
				if (sysMonth == (entryMonth + 1)) {
					final int sysDay = Integer.parseInt(systemDate.substring(6, 8));
					final int entryDay = Integer.parseInt(entryDate.substring(6, 8));
					final int year = Integer.parseInt(entryDate.substring(12, 16));
					// GregorianCalendar months start at 0, hence entryMonth - 1. getActualMaximum
					// then gives the length of the entry's month, such as 30, 31, or 28 or 29 for
					// February.
					final Calendar calendar = new GregorianCalendar(year, entryMonth - 1, entryDay);
					final int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
					return (maxDay - entryDay + sysDay) < 7;
				} else
					return false;
			}
		} else
			return systemDate.substring(9, 16).equals("01." + (Integer.parseInt(entryDate.substring(12, 16)) + 1))
					&& entryDate.substring(9, 11).equals("12")
					&& (31 - Integer.parseInt(entryDate.substring(6, 8)) + Integer.parseInt(systemDate.substring(6, 8))) < 7;
	}

	/**
	 * Runs only after both contextRef and the container are set, in onAttach or onCreateView and
	 * then onCreateView. It is called from initializeAds on each start.
	 */
	private void loadAds() {
		if (contextRef != null) {
			if (progressBannerContainer != null) {
				// The banner of an earlier start is taken out before a new one is made.
				if (mAdViewProgressBanner != null) {
					progressBannerContainer.removeView(mAdViewProgressBanner);
					mAdViewProgressBanner.destroy();
				}
				mAdViewProgressBanner = new AdView(contextRef.get());
				// An anchored adaptive banner sized to full width in the current orientation.
				final AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(contextRef.get(), AdSize.FULL_WIDTH);
				mAdViewProgressBanner.setAdSize(adSize);
				mAdViewProgressBanner.setAdUnitId(contextRef.get().getString(R.string.progress_banner_id));

				if (adRequest != null) {
					mAdViewProgressBanner.loadAd(adRequest);
					progressBannerContainer.addView(mAdViewProgressBanner);
					if (progressBannerContainer.getVisibility() == View.GONE) {
						progressBannerContainer.setVisibility(View.VISIBLE);

					}
				}
			}
		}
	}

	private void resetLoader() {
		// Works only on the loader for the selected table. restartLoader queries again, and
		// onLoadFinished then redraws with the current checkbox and spinner state. Nothing happens
		// when no loader could be obtained, for example while the fragment is not added.
		if (whichTable == HomeScreen.STANDARD_MODE) {
			if ((standardLoader == null) && (isAdded())) {
				standardLoader = (CursorLoader) LoaderManager.getInstance(this).initLoader(STANDARD_LOADER_PROGRESS, null, this);
			}
			if (standardLoader == null)
				return;
			// reset comes before restartLoader, so the old loader stops before the new query
			// starts.
			standardLoader.reset();
			LoaderManager.getInstance(this).restartLoader(standardLoader.getId(), null, this);
		} else if (whichTable == HomeScreen.FAST_MODE) {
			if ((fastLoader == null) && (isAdded())) {
				fastLoader = (CursorLoader) LoaderManager.getInstance(this).initLoader(FAST_LOADER_PROGRESS, null, this);
			}
			if (fastLoader == null)
				return;
			fastLoader.reset();
			LoaderManager.getInstance(this).restartLoader(fastLoader.getId(), null, this);
		}
	}

	/**
	 * The tint list set last is the one the checkbox keeps: unchecked draws foreColor and checked
	 * draws backColor.
	 */
	public static void setCheckBoxColor(final AppCompatCheckBox checkCompat, final int foreColor, final int backColor) {
		final int[][] states = new int[][]{
				new int[]{android.R.attr.state_checked}, // checked
				new int[]{}  // unchecked
		};

		final int[] colors = new int[]{
				backColor,
				foreColor
		};
		CompoundButtonCompat.setButtonTintList(checkCompat, new ColorStateList(states, colors));

		CompoundButtonCompat.setButtonTintList(checkCompat, new ColorStateList(
				new int[][]{
						new int[]{-android.R.attr.state_checked},  new int[]{android.R.attr.state_checked}  // unchecked, checked
				},
				new int[] {
						foreColor,
						 backColor
				}
		));
	}

	/**
	 * Tears down both ad views and drops the request. loadAds is then a no-op until onCreateView
	 * finds the container again.
	 */
	public void destroyAds() {
		if (progressBannerContainer != null) {
			progressBannerContainer.removeAllViews();
			progressBannerContainer.setAdListener(null);
			progressBannerContainer.destroyDrawingCache();
			progressBannerContainer.invalidate();
			progressBannerContainer.setVisibility(View.GONE);
			progressBannerContainer.destroy();
			progressBannerContainer = null;
		}

		if (mAdViewProgressBanner != null) {
			mAdViewProgressBanner.removeAllViews();
			mAdViewProgressBanner.setAdListener(null);
			mAdViewProgressBanner.destroyDrawingCache();
			mAdViewProgressBanner.invalidate();
			mAdViewProgressBanner.destroy();
			mAdViewProgressBanner = null;
		}
		// Clearing the request makes the next initializeAds build a fresh one.
		adRequest = null;
	}

	public void initializeAds() {
		// "non-personalized" sets the "npa" extra to "1" through the AdMob adapter bundle. Any
		// other value only logs and leaves adRequest as it was, so loadAds may still build a
		// banner without loading it.
		if (HomeScreen.admobType.equals("personalized")) {
			final AdRequest.Builder builder = new AdRequest.Builder();
			adRequest = builder.build();

		} else if (HomeScreen.admobType.equals("non-personalized")) {
			final Bundle extras = new Bundle();
			extras.putString("npa", "1");
			final AdRequest.Builder builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
			adRequest = builder.build();
		} else {
			Log.w("PersonalizedAds", "aw shucks.." + HomeScreen.admobType);
		}
		loadAds();
	}

	@Override
	public void onAttach(@NonNull final Context context) {
		super.onAttach(context);
		// The application context outlives the activity; onCreateLoader and loadAds read it
		// through this reference.
		contextRef = new WeakReference<>(context.getApplicationContext());
		if (context instanceof HomeScreen) {
			activityRef = new WeakReference<>((HomeScreen) context);
		}
		// Starts the query for the current table as soon as possible. The loaders are also
		// initialised in onCreateView.
		resetLoader();
	}

	@Override
	@NonNull
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

		// Both queries pass null selection, arguments and sort order, so rows come in the
		// provider's default order, which the daily grouping and today's trailing run depend on.
		if (id == STANDARD_LOADER_PROGRESS) {
			return new CursorLoader(contextRef.get(), UserDataContract.StandardEntry.CONTENT_URI, HomeScreen.standardProjectionMain, null, null, null);
		} else if (id == FAST_LOADER_PROGRESS) {
			return new CursorLoader(contextRef.get(), UserDataContract.FastEntry.CONTENT_URI, HomeScreen.fastProjectionMain, null, null, null);
		} else Log.w("CursorLoader", "IVALID_ID");

		// Reached only for an id other than the two loader ids.
		return null;

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_progress, container, false);
		viewRef = new WeakReference<>(rootView);
		// onDestroyView clears these, and a view made again while the fragment stays attached
		// needs them too.
		contextRef = new WeakReference<>(inflater.getContext().getApplicationContext());
		activityRef = new WeakReference<>((HomeScreen) requireActivity());


		// Static flag shared with HomeScreen: only the first view created after it is set hides
		// itself and clears it.
		if (HomeScreen.firstInitialization) {
			setUserVisibleHint(false);
			HomeScreen.firstInitialization = false;
		}

		progressBannerContainer = rootView.findViewById(R.id.adView_progress_banner);
		// Premium mode hides the container here and onStart skips initializeAds, so no banner is
		// built.
		if (HomeScreen.premiumMode) {
			//disables any ads currently displaying
			progressBannerContainer.setVisibility(View.GONE);
		}
		try {
			final TextView posCheckTV = (rootView.findViewById(R.id.progress_pos_check_txt));
			posCheckTV.setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
			posCheckTV.setShadowLayer(1, 0, 0, Color.parseColor(HomeScreen.config_accent_color));
			final TextView soundCheckTV = rootView.findViewById(R.id.progress_sound_check_txt);
			soundCheckTV.setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
			soundCheckTV.setShadowLayer(1, 0, 0, Color.parseColor(HomeScreen.config_accent_color));
			final TextView colorCheckTV = rootView.findViewById(R.id.progress_color_check_txt);
			colorCheckTV.setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
			colorCheckTV.setShadowLayer(1, 0, 0, Color.parseColor(HomeScreen.config_accent_color));
			final TextView imageCheckTV = rootView.findViewById(R.id.progress_image_check_txt);
			imageCheckTV.setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
			imageCheckTV.setShadowLayer(1, 0, 0, Color.parseColor(HomeScreen.config_accent_color));
			xLabel = rootView.findViewById(R.id.xlabel_text);
			xLabel.setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
			xLabel.setShadowLayer(1, 0, 0, Color.parseColor(HomeScreen.config_accent_color));
			final TextView yLabel = rootView.findViewById(R.id.y_axis_label);
			yLabel.setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
			yLabel.setShadowLayer(1, 0, 0, Color.parseColor(HomeScreen.config_accent_color));
		} catch (Error e) {
			Log.e("ProgressFrag 181", "setShadowLayer");
		}
		chart = rootView.findViewById(R.id.progress_graph);

		chart.setBackgroundColor(Color.WHITE);
		chart.setNoDataText("Insufficient data to plot for these settings.");
		chart.setNoDataTextColor(ContextCompat.getColor(rootView.getContext(), R.color.silver_text));

		final Legend l = chart.getLegend();
		l.setEnabled(false);
		xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawAxisLine(true);
		// Granularity 1 keeps axis labels on whole x values, which are the indices into xLabels.
		xAxis.setGranularity(1f);
		xAxis.setGranularityEnabled(true);
		xLabels = new ArrayList<>();

		final YAxis yAxis = chart.getAxisRight();
		// Only the right-hand y axis loses its labels; the left axis keeps its score labels.
		yAxis.setDrawLabels(false);
		final Description description = new Description();
		description.setText(" ");
		chart.setDescription(description);


		spinnerWhichTable = rootView.findViewById(R.id.which_table);
		adapterWhichTable = ArrayAdapter.createFromResource(activityRef.get(),
				R.array.which_table_array, R.layout.spinner_layout);
		adapterWhichTable.setDropDownViewResource(R.layout.spinner_layout);

		spinnerWhichData = rootView.findViewById(R.id.which_data);
		adapterWhichData = ArrayAdapter.createFromResource(activityRef.get(),
				R.array.which_data_array, R.layout.spinner_layout);
		adapterWhichData.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


		checkPosition = rootView.findViewById(R.id.check_position);
		checkPositionChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton checkButton, final boolean isChecked) {
				checkedPosition = isChecked;
				resetLoader();
			}
		};

		checkSound = rootView.findViewById(R.id.check_sound);
		checkSoundChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton checkButton, final boolean isChecked) {
				checkedSound = isChecked;
				resetLoader();
			}
		};

		checkColor = rootView.findViewById(R.id.check_color);
		checkColorChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton checkButton, final boolean isChecked) {
				checkedColor = isChecked;
				resetLoader();
			}
		};

		checkImage = rootView.findViewById(R.id.check_image);
		checkImageChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton checkButton, final boolean isChecked) {
				checkedImage = isChecked;
				resetLoader();
			}
		};

		clearDataButton = rootView.findViewById(R.id.clear_data);
		clearDataButtonListener = new Button.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The dialog receives the selected table as "whichTable", so clearing applies to
				// the table being viewed.
				final ClearDataWarningFragment dialog = ClearDataWarningFragment.newInstance();
				if (activityRef != null) {
					dialog.setCancelable(false);
					dialog.passWeakRef(activityRef);
					final Bundle args = new Bundle();
					args.putInt("whichTable", whichTable);
					dialog.setArguments(args);
					dialog.show(activityRef.get().getFragmentManager(), "dialog");
				}
			}
		};

		todaysTrialsFormatter = new IAxisValueFormatter() {
			@Override
			public String getFormattedValue(final float value, final AxisBase axis) {
				String label = "";
				try {
					// The float x value is cast to an index. Values outside xLabels give an empty
					// label instead of failing.
					label = xLabels.get((int) value);
				} catch (final IndexOutOfBoundsException e) {
					Log.d("XLabels", "Couldn't Retrieve");
				}
				return label;
			}
		};

		recentTrialsFormatter = new IAxisValueFormatter() {
			@Override
			public String getFormattedValue(final float value, final AxisBase axis) {
				String xLabel_str = "";
				try {
					// x values start at 0, so the label is one more, giving trial numbers from 1.
					xLabel_str = String.format(Locale.US, "%d", ((long) value) + 1);
				} catch (final IndexOutOfBoundsException e) {
					Log.w("ProgressFragment", "Could not create xlabel_str (435)");
				}
				return xLabel_str;
			}
		};

		otherFormatter = new IAxisValueFormatter() {
			@Override
			public String getFormattedValue(final float value, final AxisBase axis) {
				String xLabel_str = "";
				try {
					xLabel_str = xLabels.get((int) value);
				} catch (final IndexOutOfBoundsException e) {
					Log.w("ProgressFragment", "Could not create xlabel_str (453)");
				}
				return xLabel_str;
			}
		};


		// Both tables get a loader so either can be shown; onLoadFinished draws only the one that
		// matches whichTable.
		if (standardLoader == null) {
			standardLoader = (CursorLoader) getLoaderManager().initLoader(STANDARD_LOADER_PROGRESS, null, this);
		}

		if (fastLoader == null) {
			fastLoader = (CursorLoader) getLoaderManager().initLoader(FAST_LOADER_PROGRESS, null, this);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAdViewProgressBanner != null) {
			mAdViewProgressBanner.removeAllViews();
			mAdViewProgressBanner.destroy();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (standardLoader != null) {
			standardLoader.reset();
			standardLoader = null;
		}
		if (fastLoader != null) {
			fastLoader.reset();
			fastLoader = null;
		}
		if (contextRef != null) {
			contextRef.clear();
			contextRef = null;
		}
		if (activityRef != null) {
			activityRef.clear();
			activityRef = null;
		}
		clearListeners();
		destroyAds();
		if (getView() instanceof ViewGroup) {
			((ViewGroup) getView()).removeAllViews();
		}

	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View v, final int position, final long id) {
		// Table spinner position 0 is standard and 1 is fast, the inverse of the mapping in
		// attachListeners.
		if (parent == spinnerWhichTable) {

			if (position == 0) {
				whichTable = HomeScreen.STANDARD_MODE;

			} else if (position == 1) {
				whichTable = HomeScreen.FAST_MODE;
			}
		} else if (parent == spinnerWhichData) {
			switch (position) {

				case 0:
					whichData = TODAYS_TRIALS;
					xLabel.setText(R.string.xlabel_time);
					break;
				case 1:
					whichData = RECENT_TRIALS;
					xLabel.setText(R.string.xlabel_trial);
					break;
				case 2:
					whichData = DAILY_HIGH_ALL_TIME;
					xLabel.setText(R.string.xlabel_date);
					break;
				case 3:
					whichData = DAILY_HIGH_YEAR;
					xLabel.setText(R.string.xlabel_date);
					break;
				case 4:
					whichData = DAILY_HIGH_MONTH;
					xLabel.setText(R.string.xlabel_date);
					break;
				case 5:
					whichData = DAILY_HIGH_WEEK;
					xLabel.setText(R.string.xlabel_date);
					break;
				case 6:
					whichData = DAILY_AVERAGE_ALL_TIME;
					xLabel.setText(R.string.xlabel_date);
					break;
				case 7:
					whichData = DAILY_AVERAGE_YEAR;
					xLabel.setText(R.string.xlabel_date);
					break;
				case 8:
					whichData = DAILY_AVERAGE_MONTH;
					xLabel.setText(R.string.xlabel_date);
					break;
				case 9:
					whichData = DAILY_AVERAGE_WEEK;
					xLabel.setText(R.string.xlabel_date);
					break;
				default:
					break;
			}
		}
		// The first selection callback, delivered when the spinners are set up, does not trigger a
		// reload. onResume already calls resetLoader.
		if (!onCreateUpdates) {
			resetLoader();
		}
		onCreateUpdates = false;
	}

	@Override
	public void onLoadFinished(@NonNull final Loader<Cursor> loader, final Cursor data) {
		final int loaderID = loader.getId();

		// Results from the loader of the table not selected are ignored, so a late load of the
		// other table cannot overwrite the chart.
		if ((loaderID == STANDARD_LOADER_PROGRESS) && (whichTable == HomeScreen.STANDARD_MODE)) {
			updateGraph(data, whichData);
		} else if ((loaderID == FAST_LOADER_PROGRESS) && (whichTable == HomeScreen.FAST_MODE)) {
			updateGraph(data, whichData);
		}
	}

	@Override
	public void onLoaderReset(@NonNull final Loader<Cursor> loader) {

	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {

	}

	@Override
	public void onPause() {
		super.onPause();
		// Listeners are detached while paused and reattached in onResume, followed by a fresh load
		// that picks up any data changed meanwhile.
		detachListeners();
		if (mAdViewProgressBanner != null) {
			mAdViewProgressBanner.pause();
		}
		if (progressBannerContainer != null) {
			progressBannerContainer.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		attachListeners();
		resetLoader();
		if (mAdViewProgressBanner != null) {
			mAdViewProgressBanner.resume();
		}
		if (progressBannerContainer != null) {
			progressBannerContainer.resume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Type 1 uses the configured color, or the drawable when the value is "old". Type 2 builds
		// a gradient from HomeScreen's two colors and direction.
		if (HomeScreen.backgroundType == 1) {
			try {
				//this sets the background for the whole frame
				if (HomeScreen.config_background_color.equals("old")) {
					viewRef.get().setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.neural_network_background));
				} else {
					viewRef.get().setBackgroundColor(Color.parseColor(HomeScreen.config_background_color));
				}
			} catch (Error e) {
				Log.e("ProgressFrag 386", "setBackground");

			}
		} else if (HomeScreen.backgroundType == 2) {
			if (viewRef != null) {
				viewRef.get().setBackground(HomeScreen.getGradient(HomeScreen.gradientDirection, HomeScreen.backgroundColor1, HomeScreen.backgroundColor2));
			}
		}
		// Clears HomeScreen's flag once this fragment has applied the current background.
		HomeScreen.backgroundTypeChangedProgFrag = false;

		if (!HomeScreen.premiumMode) {
			// Runs on every start, so each return to this screen builds a new request and a new
			// banner.
			initializeAds();
		}
	}

	public void removeProgressAdViews() {
		// Public entry point for other classes to tear down this fragment's ads.
		destroyAds();
	}

}
