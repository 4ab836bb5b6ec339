/*
 * Keeps a preference screen, the row of the manual table selected by HomeScreen.selectionArgs
 * (reached through a content resolver) and the static background fields on HomeScreen in step.
 * onCreate builds a change listener, onResume registers it, and onPause and onDestroyView
 * unregister it. Each time it is registered, the listener is also called by hand with the
 * select_mode key so the widgets match the current mode. On a mode change it saves the visible
 * widget values into the columns of the mode that was active before, records the new mode, and
 * then loads or fixes the widgets for the new mode. On a mode, image-type or type-set change it
 * checks the color and image conflict, then queryLastNBackLevel scans past sessions for the
 * standard and fast level, using the type flags positionOn to imageOn shared with the listener.
 */
package science.eal.n_backmemorytraining;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class SettingsFragment extends PreferenceFragment {
    //Instance var
    private boolean listenerRegistered;
    /**
     * True when the last select_mode handling found the manual row already present; the dynamic
     * branches then copy stored levels into the widgets instead of writing the default level 2.
     */
    private boolean tableInitialized;
    private FirebaseAnalytics mFirebaseAnalytics;
    //Level variables
    private int nBackLevelStandard;
    private int nBackLevelFast;
    private int nBackLevelManual;
    //Custom level variables
    private int mNumTrials;
    /**
     * Read as a double from trial_length and shown back through string concatenation, so a stored
     * 2.0 becomes the list value "2.0".
     */
    private double mTrialTime;
    private int mAdvanceThresh;
    private int mFallbackThresh;
    private int mNPositionMatches;
    private int mNSoundMatches;
    private int mNColorMatches;
    private int mNImageMatches;
    /**
     * Stored in an integer column; only the value 1 reads as true.
     */
    private boolean mCompletelyRandom;

    //SharedPreference Objects
    private SharedPreferences sharedPreferences;
    /**
     * Built once in onCreate and kept through onPause, so onResume can register the same instance
     * again; it is nulled in onDestroyView.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener spChanged;

    //Column infromation
    private static final String[] manualProjection = new String[] {
            "previous_mode",
            "n_back_level",
            "n_back_level_standard",
            "n_back_level_fast",
            "num_trials",
            "trial_length",
            "advance_thresh",
            "fallback_thresh",
            "n_matches_position",
            "n_matches_sound",
            "n_matches_color",
            "n_matches_image",
            "compeletely_random"
    };

    //Global variables
    private WeakReference<Context> globalContext;
    /**
     * Only the application context is held, weakly, and the resolver is taken from it; every
     * database call goes through nBackResolver.get().
     */
    private WeakReference<ContentResolver> nBackResolver;

    //Grace period variables
    private int positionOn = 0;
    /**
     * Each type flag is 0 or 1 and is compared directly with a session row's scores after they are
     * mapped to 0 or 1; the listener sets them from nback_types and clears them after the level
     * scan.
     */
    private int soundOn = 0;
    private int colorOn = 0;
    private int imageOn = 0;
    /**
     * Remember which key started the conflict check, so the matching toast is chosen; both are
     * cleared together with the type flags.
     */
    private boolean changeImageType = false;
    private boolean changeNBackType = false;

    /*
     *  GET CONTEXT
     */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreate, so the null check on globalContext in onCreate only fails if
        // attach did not happen.
        globalContext = new WeakReference<>(getActivity().getApplicationContext());
        nBackResolver = new WeakReference<>(globalContext.get().getContentResolver());
    }

    /*
     * CREATE VIEW
     * */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        // requireNonNull throws at once if the fragment has no activity, rather than passing null
        // to the analytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(Objects.requireNonNull(getActivity()));
        //Populate stored preference vars
        //Make sure there is a valid context
        if(globalContext != null) {
            // With the last argument false, defaults from the XML are written only for keys never
            // set before, so the later reads fall back to their own literals only when a key is
            // missing.
            PreferenceManager.setDefaultValues(globalContext.get(), R.xml.preferences, false);
            this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(globalContext.get());
        }

        // Runs for every persisted change, including those made by setValue calls inside this
        // listener. Keys no branch handles, such as nback_level or num_trials, pass through
        // without effect, so those nested calls end quickly.
        this.spChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
                boolean backgroundChanged = false;
                switch (key) {
                    case "background_1":
                        HomeScreen.backgroundColor1 = sharedPreferences.getInt("background_1", Color.parseColor("#cc3533"));
                        backgroundChanged = true;
                        break;
                    case "background_2":
                        HomeScreen.backgroundColor2 = sharedPreferences.getInt("background_2", Color.parseColor("#6c1515"));
                        backgroundChanged = true;
                        break;
                    case "background_type":
                        // List preferences store their choices as strings, so the type and
                        // direction are parsed to int here.
                        HomeScreen.backgroundType = Integer.parseInt(sharedPreferences.getString("background_type", "1"));
                        backgroundChanged = true;
                        break;
                    case "gradient_direction":
                        HomeScreen.gradientDirection = Integer.parseInt(sharedPreferences.getString("gradient_direction", "3"));
                        backgroundChanged = true;
                        break;
                }
                if(backgroundChanged){
                    // Only Error throwables from logging are swallowed; the change flags below are
                    // set in either case.
                    try{
                        Bundle logData = new Bundle();
                        logData.putString("Location", "SettingsFragment.java");
                        mFirebaseAnalytics.logEvent("Changed_Background", logData);
                    }catch(Error e){
                        // Do nothing, this is just analytics
                    }
                    // All seven change flags are raised at once, so whatever checks any of them
                    // sees that the background changed.
                    HomeScreen.backgroundTypeChangedHomeScreen = true;
                    HomeScreen.backgroundTypeChangedHomeFrag = true;
                    HomeScreen.backgroundTypeChangedProgFrag = true;
                    HomeScreen.backgroundTypeChangedRecordsFrag = true;
                    HomeScreen.backgroundTypeChangedRecordsFrag2 = true;
                    HomeScreen.backgroundTypeChangedAbout = true;
                    HomeScreen.backgroundTypeChangedTutorial = true;
                }
                if (key.equals("select_mode")) {
                    // Mode numbers follow the cases below: 1 standard, 2 fast, 3 manual.
                    int chosenSessionType = Integer.parseInt(sharedPreferences.getString("select_mode", "1"));
                    Cursor manualCursor = nBackResolver.get().query(UserDataContract.ManualEntry.CONTENT_URI, manualProjection, "_id=?", HomeScreen.selectionArgs, null);
                    // True only when the resolver returned a cursor that holds the selected row.
                    tableInitialized = (manualCursor != null && manualCursor.moveToFirst());
                    int prevModePick;
                    ContentValues newRow;
                    try {
                        // If the manual table is initialized: (levels have been assigned before)
                        //Pull all the nback levels and insert the new level.
                        if(tableInitialized){
                            // Read before previous_mode is overwritten, because the widgets still
                            // show the old mode's values and they are saved into that mode's
                            // columns further down.
                            prevModePick = manualCursor.getInt(manualCursor.getColumnIndex("previous_mode"));
                            // Store the previous mode
                            ContentValues values = new ContentValues();
                            values.put("previous_mode", chosenSessionType);
                            nBackResolver.get().update(UserDataContract.ManualEntry.CONTENT_URI, values, "_id=?", HomeScreen.selectionArgs);

                        } else {
                            // Table was not initialized so lets fix that
                            // Store previous mode for manual entry
                            prevModePick = 3;
                            // With no row yet, the old mode counts as manual (3), so the current
                            // widget values become the first manual settings.
                            newRow = new ContentValues();
                            newRow.put("previous_mode", chosenSessionType);
                            nBackResolver.get().insert(UserDataContract.ManualEntry.CONTENT_URI, newRow);
                            // Re-read from the database
                            if(manualCursor != null) {
                                manualCursor.close();
                            }
                            // The first cursor is closed and the query repeated so the columns
                            // below are read from the row just inserted.
                            manualCursor  = nBackResolver.get().query(UserDataContract.ManualEntry.CONTENT_URI, manualProjection, "_id=?", HomeScreen.selectionArgs, null);
                            if(manualCursor != null) {
                                manualCursor.moveToFirst();
                            }
                        }
                        // Caches every stored setting; the manual branch later copies them into
                        // the widgets, and a null cursor falls to the fixed values in the else
                        // branch.
                        if(manualCursor != null) {
                            nBackLevelStandard  = manualCursor.getInt(manualCursor.getColumnIndex("n_back_level_standard"));
                            nBackLevelFast      = manualCursor.getInt(manualCursor.getColumnIndex("n_back_level_fast"));
                            nBackLevelManual    = manualCursor.getInt(manualCursor.getColumnIndex("n_back_level"));
                            mNumTrials          = manualCursor.getInt(manualCursor.getColumnIndex("num_trials"));
                            mTrialTime          = manualCursor.getDouble(manualCursor.getColumnIndex("trial_length"));
                            mAdvanceThresh      = manualCursor.getInt(manualCursor.getColumnIndex("advance_thresh"));
                            mFallbackThresh     = manualCursor.getInt(manualCursor.getColumnIndex("fallback_thresh"));
                            mNPositionMatches   = manualCursor.getInt(manualCursor.getColumnIndex("n_matches_position"));
                            mNSoundMatches      = manualCursor.getInt(manualCursor.getColumnIndex("n_matches_sound"));
                            mNColorMatches      = manualCursor.getInt(manualCursor.getColumnIndex("n_matches_color"));
                            mNImageMatches      = manualCursor.getInt(manualCursor.getColumnIndex("n_matches_image"));
                            mCompletelyRandom   = (manualCursor.getInt(manualCursor.getColumnIndex("compeletely_random")) == 1);
                        } else {
                            // Manual cursor is not initialized
                            nBackLevelStandard  = 2;
                            nBackLevelFast      = 2;
                            nBackLevelManual    = 2;
                            mNumTrials          = 20;
                            mTrialTime          = 2.0;
                            mAdvanceThresh      = 90;
                            mFallbackThresh     = 75;
                            mNPositionMatches   = 4;
                            mNSoundMatches      = 4;
                            mNColorMatches      = 4;
                            mNImageMatches      = 4;
                            mCompletelyRandom   = false;
                        }
                    } finally {
                        // Do cleanup
                        if(manualCursor != null) {
                            // Closes whichever cursor is current, the first one or the re-queried
                            // one.
                            manualCursor.close();
                        }
                    }

                    // These keys must exist in R.xml.preferences with these types; a missing key
                    // leaves a null that fails at the first call below.
                    PreferenceCategory session = (PreferenceCategory) findPreference("category_session");
                    ListPreference nBackLevel = (ListPreference) findPreference("nback_level");
                    ListPreference trialNum = (ListPreference) findPreference("num_trials");
                    ListPreference trialTime = (ListPreference) findPreference("trial_time");
                    ListPreference advanceThreshold = (ListPreference) findPreference("advance_thresh");
                    ListPreference fallbackThreshold = (ListPreference) findPreference("fallback_thresh");
                    ListPreference nBackTypePosition = (ListPreference) findPreference("pos_matches");
                    ListPreference nBackTypeSound = (ListPreference) findPreference("sound_matches");
                    ListPreference nBackTypeColor = (ListPreference) findPreference("color_matches");
                    ListPreference nBackTypeImage = (ListPreference) findPreference("image_matches");
                    CheckBoxPreference nBackTypeRandom = (CheckBoxPreference) findPreference("completely_random");
                    PreferenceScreen customSettings = (PreferenceScreen) findPreference("category_advanced");

                    ContentValues values = new ContentValues();

                    // Saves the widgets into the old mode's columns only. Example: moving from
                    // fast (2) to manual, just n_back_level_fast receives the level shown, while
                    // the manual columns keep their stored values.
                    switch (prevModePick) {
                        case 1: // Standard mode
                            values.put("n_back_level_standard", nBackLevel.getValue());
                            break;
                        case 2: // Fast Mode
                            values.put("n_back_level_fast", nBackLevel.getValue());
                            break;
                        case 3:// Manual Mode
                            values.put("n_back_level", nBackLevel.getValue());
                            values.put("num_trials", trialNum.getValue());
                            values.put("trial_length", trialTime.getValue());
                            values.put("advance_thresh", advanceThreshold.getValue());
                            values.put("fallback_thresh", fallbackThreshold.getValue());
                            values.put("n_matches_position", nBackTypePosition.getValue());
                            values.put("n_matches_sound", nBackTypeSound.getValue());
                            values.put("n_matches_color", nBackTypeColor.getValue());
                            values.put("n_matches_image", nBackTypeImage.getValue());
                            values.put("compeletely_random", nBackTypeRandom.isChecked());
                            break;
                    }

                    // The previous_mode written above and these saved values go to the same row.
                    nBackResolver.get().update(UserDataContract.ManualEntry.CONTENT_URI, values, "_id=?", HomeScreen.selectionArgs);

                    // Standard and fast are dynamic modes: the level comes from stored progress
                    // and the other settings are fixed and locked.
                    if (chosenSessionType < 3) {
                        // It's a dynamic session and we can get the dynamic level.
                        if (chosenSessionType == 1) { // Standard
                            // A row created in this call gets level 2 for the chosen mode and the
                            // widget keeps its value; the real level is set by
                            // queryLastNBackLevel, which runs after the grace-period block below.
                            if (!tableInitialized) {
                                values = new ContentValues();
                                values.put("n_back_level_standard", 2);
                                nBackResolver.get().update(UserDataContract.ManualEntry.CONTENT_URI, values, "_id=?", HomeScreen.selectionArgs);
                            } else {
                                // setValue persists the string, which calls this listener again
                                // with nback_level; no branch acts on that key.
                                nBackLevel.setValue("" + nBackLevelStandard);
                            }
                        } else { // Fast
                            if (!tableInitialized) {
                                values = new ContentValues();
                                values.put("n_back_level_fast", 2);
                                nBackResolver.get().update(UserDataContract.ManualEntry.CONTENT_URI, values, "_id=?", HomeScreen.selectionArgs);
                            } else {
                                nBackLevel.setValue("" + nBackLevelFast);
                            }
                        }
                        // Fixed session shape: 20 trials, with trial time 2.5 for standard and 1.5
                        // for fast.
                        trialNum.setValue("" + 20);
                        if (chosenSessionType == 1) {
                            trialTime.setValue(2.5 + "");
                        } else if (chosenSessionType == 2) {
                            trialTime.setValue(1.5 + "");
                        }

                        // Locks the level, trial and advanced widgets and forces the advanced
                        // values to 92, 82, 4 matches per type and no full randomness.
                        nBackLevel.setEnabled(false);
                        trialNum.setEnabled(false);
                        trialTime.setEnabled(false);
                        customSettings.setEnabled(false);
                        advanceThreshold.setValue("92");
                        fallbackThreshold.setValue("82");
                        nBackTypePosition.setValue("4");
                        nBackTypeSound.setValue("4");
                        nBackTypeColor.setValue("4");
                        nBackTypeImage.setValue("4");
                        nBackTypeRandom.setChecked(false);
                    } else {
                        // In manual mode everything is editable; with a new row the widgets keep
                        // their current values, which were just saved as the manual settings
                        // because prevModePick was 3.
                        nBackLevel.setEnabled(true);
                        trialNum.setEnabled(true);
                        trialTime.setEnabled(true);
                        customSettings.setEnabled(true);
                        if (tableInitialized) {
                            nBackLevel.setValue("" + nBackLevelManual);
                            trialNum.setValue("" + mNumTrials);
                            trialTime.setValue("" + mTrialTime);
                            advanceThreshold.setValue("" + mAdvanceThresh);
                            fallbackThreshold.setValue("" + mFallbackThresh);
                            nBackTypePosition.setValue("" + mNPositionMatches);
                            nBackTypeSound.setValue("" + mNSoundMatches);
                            nBackTypeColor.setValue("" + mNColorMatches);
                            nBackTypeImage.setValue("" + mNImageMatches);
                            nBackTypeRandom.setChecked(mCompletelyRandom);
                        }

                    }
                }
                // A mode or type change clears grace_period and repeats the conflict check and
                // level scan.
                if (key.equals("select_mode") || key.equals("image_type") || key.equals("nback_types")) {
                    sharedPreferences.edit().putBoolean("grace_period", false).apply();
                    // Check for conflict
                    if(key.equals("image_type")){
                        changeImageType = true;
                    }
                    if(key.equals("nback_types")){
                        changeNBackType = true;
                    }
                    // With no stored set, position and sound count as active.
                    Set<String> activeNBacks = sharedPreferences.getStringSet("nback_types", null);
                    if(activeNBacks != null) {
                        for (String curData : activeNBacks) {
                            switch (Integer.parseInt(curData)) {
                                case 1:
                                    positionOn = 1;
                                    break;
                                case 2:
                                    soundOn = 1;
                                    break;
                                case 3:
                                    colorOn = 1;
                                    break;
                                case 4:
                                    imageOn = 1;
                                    break;
                            }
                        }
                    }else{
                        positionOn = 1;
                        soundOn = 1;
                    }

                    // Color and image matching together are only allowed with image_type 1.
                    // Example: image_type "2" with nback_types {"3","4"} shows a toast and puts
                    // image_type back to "1".
                    if (Integer.parseInt(sharedPreferences.getString("image_type", "1")) > 1 && colorOn == 1 && imageOn == 1) {
                        // A change to image_type takes the first toast; a change to the type set
                        // takes the second; a select_mode change shows neither.
                        if(changeImageType){
                            Toast.makeText(globalContext.get(), getString(R.string.toast_error_1), Toast.LENGTH_LONG).show();
                        }else
                        if(changeNBackType){
                            Toast.makeText(globalContext.get(), getString(R.string.toast_error_2), Toast.LENGTH_LONG).show();
                        }
                        ListPreference mListPreference = (ListPreference) findPreference("image_type");
                        mListPreference.setValue("1");
                        // That change ran this listener again, which worked out the level and
                        // cleared the flags, so nothing is left to do here.
                        return;
                    }
                    // runOnUiThread runs the task at once when already on the UI thread; the scan
                    // reads positionOn to imageOn, so it must run before they are cleared just
                    // below.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            queryLastNBackLevel();
                        }
                    });
                    // The loop above only ever sets flags to 1, so they are cleared here to keep
                    // the next check from inheriting types that are now off.
                    positionOn = 0;
                    soundOn = 0;
                    colorOn = 0;
                    imageOn = 0;
                    changeImageType = false;
                    changeNBackType = false;
                }
            }
        };
    }

    /**
     * Sets the level for the standard or fast mode from past sessions. It walks the mode's table
     * from the last row backwards and takes the first row whose set of used types equals the
     * active flags. That row's level can go up or down by one against the thresholds. With no such
     * row, or after an earlier day when the daily reset is on, the level is 2. The result goes to
     * the manual row and to the nback_level preference.
     */
    private void queryLastNBackLevel(){
        int nBackSessionType = Integer.parseInt(sharedPreferences.getString("select_mode", "1"));
        // With the daily reset on, a session from an earlier day stops the search and resets the level to 2.
        boolean gracePeriodDailyReset = sharedPreferences.getBoolean("daily_level_reset", true);
        // Stays false when the daily reset is off, so the search then spans every stored day.
        boolean isNewDay = false;

        // Manual mode keeps the level chosen by hand, so no scan is done.
        if(nBackSessionType < 3){
            Cursor c2 = null;

            try{
                switch(nBackSessionType){
                    case 1: // For Standard Session Mode:
                        c2 = nBackResolver.get().query(UserDataContract.StandardEntry.CONTENT_URI, HomeScreen.standardProjectionMain, null, null, null);
                        break;
                    case 2: // For Fast Session Mode:
                        c2 = nBackResolver.get().query(UserDataContract.FastEntry.CONTENT_URI, HomeScreen.fastProjectionMain, null, null, null);
                        break;
                }

                boolean levelFound = false;
                boolean finished = false;
                int curLevel = 2;
                String curDate;
                double positionScore;
                double soundScore;
                double colorScore ;
                double imageScore;
                int[] cIndex = new int[6];

                // An empty table or a null cursor skips the loop and leaves the level at 2.
                if (c2 != null && c2.moveToLast()) { // will return false if the database is empty
                    // Get a column index for specific pieces of information
                    cIndex[0] = c2.getColumnIndex("date");
                    cIndex[1] = c2.getColumnIndex("n_back_level");
                    cIndex[2] = c2.getColumnIndex("position_score");
                    cIndex[3] = c2.getColumnIndex("sound_score");
                    cIndex[4] = c2.getColumnIndex("color_score");
                    cIndex[5] = c2.getColumnIndex("image_score");

                    do{
                        curDate = c2.getString(cIndex[0]);
                        // The current time in this pattern is compared with the row's date string
                        // by HomeScreen.isNewDay.
                        String dateCur = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US).format(new Date());
                        if(gracePeriodDailyReset) isNewDay = HomeScreen.isNewDay(dateCur, curDate);
                        if(isNewDay) {
                            finished = true;
                        }else {
                            positionScore = c2.getDouble(cIndex[2]);
                            soundScore = c2.getDouble(cIndex[3]);
                            colorScore = c2.getDouble(cIndex[4]);
                            imageScore = c2.getDouble(cIndex[5]);
                            // Each score above -1 maps to 1 and any other to 0, giving the row's
                            // set of types to compare with the active flags.
                            if (positionScore > -1) {
                                positionScore = 1;
                            } else {
                                positionScore = 0;
                            }
                            if (soundScore > -1) {
                                soundScore = 1;
                            } else {
                                soundScore = 0;
                            }
                            if (colorScore > -1) {
                                colorScore = 1;
                            } else {
                                colorScore = 0;
                            }
                            if (imageScore > -1) {
                                imageScore = 1;
                            } else {
                                imageScore = 0;
                            }
                            // Only a row with exactly the same types counts; a position-only
                            // session does not match when position and sound are both active.
                            if ((positionScore == positionOn && soundScore == soundOn && colorScore == colorOn && imageScore == imageOn)){
                                levelFound = true;
                                curLevel = c2.getInt(cIndex[1]);

                                double advanceThres;
                                double fallbackThres;

                                try {
                                    // Thresholds are stored as percent strings, so "92" becomes
                                    // 0.92.
                                    advanceThres = Double.parseDouble(sharedPreferences.getString("advance_thresh", "90")) * 0.01;
                                    fallbackThres = Double.parseDouble(sharedPreferences.getString("fallback_thresh", "85")) * 0.01;
                                } catch (Error e) {
                                    advanceThres = 0.9;
                                    fallbackThres = 0.85;
                                }
                                // Check if active nback types have better score. Will be applied if all true
                                if (  ((positionScore == 0) ||(c2.getDouble(cIndex[2]) >= advanceThres)) &&
                                        ((soundScore == 0) ||(c2.getDouble(cIndex[3]) >= advanceThres)) &&
                                        ((colorScore == 0) ||(c2.getDouble(cIndex[4]) >= advanceThres)) &&
                                        (imageScore == 0 || c2.getDouble(cIndex[5]) >= advanceThres) ) {
                                    // Advances only if every active type reached the threshold.
                                    // Example with 0.90: level 3, position 0.95 and sound 0.92,
                                    // color and image off, gives 4.
                                    curLevel++;
                                }

                                // or if any one active score is at or below the fallback threshold, decrease level.
                                if ( ((positionScore == 1) && (c2.getDouble(cIndex[2]) <= fallbackThres)) ||
                                        ((soundScore == 1) && (c2.getDouble(cIndex[3]) <= fallbackThres)) ||
                                        ((colorScore == 1) && (c2.getDouble(cIndex[4]) <= fallbackThres)) ||
                                        (imageScore == 1 && c2.getDouble(cIndex[5]) <= fallbackThres) ) {
                                    // Example with fallback 0.85: level 3 with sound 0.80 fails
                                    // the advance test, drops here and ends at 2. Level 1 is never
                                    // lowered.
                                    if (curLevel != 1) curLevel--;
                                }

                                // The search ends at the first matching row; older rows are not
                                // read.
                                finished = true;
                            }
                        }
                        // Reaching the first row also ends the search.
                        if(!c2.moveToPrevious()) finished = true;
                    }while(!finished);
                }
                // A new day can be found after an earlier match only if no match occurred; either
                // way the level becomes 2.
                if(isNewDay || !levelFound) curLevel = 2;
                String newLevel = String.valueOf(curLevel);
                ContentValues values = new ContentValues();
                if(nBackSessionType == 1){
                    values.put("n_back_level_standard", curLevel);
                    // Writing nback_level persists through the preferences, which reaches the
                    // listener with a key it does not handle.
                    sharedPreferences.edit().putString("nback_level", newLevel).apply();
                } else if(nBackSessionType == 2){
                    values.put("n_back_level_fast", curLevel);
                    sharedPreferences.edit().putString("nback_level", newLevel).apply();
                }
                // For a type other than 1 or 2 this update carries empty values.
                nBackResolver.get().update(UserDataContract.ManualEntry.CONTENT_URI, values, "_id=?", HomeScreen.selectionArgs);
            } finally{
                // Closes the cursor even when a column read or a parse throws.
                if(c2 != null) c2.close();
            }
        }
    }

    /*
     * DESTROY VIEW
     * */

    private void clearVars(){
        // After this, the listener, context and resolver are gone, so nothing here can touch the
        // database until onAttach and onCreate run again.
        this.spChanged = null;
        if(this.globalContext != null){
            this.globalContext.clear();
            this.globalContext = null;
        }
        if(this.nBackResolver != null){
            this.nBackResolver.clear();
            this.nBackResolver = null;
        }
    }

    @Override
    public void onDestroyView(){
        //Unset the listener
        if(this.sharedPreferences != null){
            if(this.spChanged != null) {
                // The listener is unregistered before it is dropped, so the preferences hold no
                // reference to this fragment.
                this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this.spChanged);
                this.spChanged = null;
            }
            this.sharedPreferences = null;
            this.listenerRegistered = false;
        }
        // Detaches the preference views while the fragment's view is being destroyed.
        if(this.getView() instanceof ViewGroup){
            ((ViewGroup)this.getView()).removeAllViews();
        }
        this.clearVars();
        super.onDestroyView();
    }

    /*
     * PAUSE VIEW
     * */

    @Override
    public void onPause(){
        super.onPause();
        // The idle ticker starts on the main looper while this screen is paused, and the listener
        // stops receiving changes until onResume registers it again.
        ScoreDialogFragment.startIdleTicker(Looper.getMainLooper());
        // Only unregisters; spChanged is kept so onResume can register the same listener again.
        if(this.sharedPreferences != null && this.spChanged != null) {
            this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this.spChanged);
            this.listenerRegistered = false;
        }
    }

    /*
     * RESUME VIEW
     * */

    @Override
    public void onResume(){
        super.onResume();
        //Setup the listener
        if(!this.listenerRegistered) {
            // The preferences may have been nulled by onDestroyView; they are rebuilt only while
            // the context reference still exists.
            if (this.sharedPreferences == null && globalContext != null) {
                PreferenceManager.setDefaultValues(globalContext.get(), R.xml.preferences, false);
                this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(globalContext.get());
            }
            if (this.sharedPreferences != null && this.spChanged != null) {
                this.listenerRegistered = true;
                // Registering does not report current values, so the listener is then called by
                // hand with select_mode. That call saves and reloads the mode's settings and
                // reruns the conflict check and the level scan.
                this.sharedPreferences.registerOnSharedPreferenceChangeListener(this.spChanged);
                //Trigger the listener
                this.spChanged.onSharedPreferenceChanged(this.sharedPreferences, "select_mode");
            }
        }
    }
}
