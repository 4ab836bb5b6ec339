/*
 * Shows the global high-score tables for standard and fast play, fed live from a Firebase Realtime
 * Database, or a purchase prompt when premium mode is off. Thirty static lists hold the scores,
 * one per table number 1 to 15 in each mode, and are shared by every instance of this fragment.
 * The child listeners built in initializeRecordsListeners refill one list per database child and
 * return its table number. When that number is the one on screen in the current mode,
 * updateRecords recomputes the table from the four checkbox flags and hands the matching list to
 * the adapter. Database and view listeners are attached in onResume and removed in onPause, and
 * the static tables are emptied and dropped in onDestroyView.
 */
package science.eal.n_backmemorytraining;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Fragment with a mode spinner, four option checkboxes and a RecyclerView of scores; it is its own
 * spinner selection listener. The static tables below are indexed by mode and table number and are
 * shared by all instances, so one instance being destroyed empties the tables for any other. Each
 * table is either null, meaning nothing has loaded for it yet, or a list sorted in descending
 * order of the HighScore natural ordering.
 */
public class RecordsFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    // FIELDS

    private static ArrayList<HighScore> fastTable15;
    private static ArrayList<HighScore> fastTable14;
    private static ArrayList<HighScore> fastTable13;
    private static ArrayList<HighScore> fastTable12;
    private static ArrayList<HighScore> fastTable11;
    private static ArrayList<HighScore> fastTable10;
    private static ArrayList<HighScore> fastTable9;
    private static ArrayList<HighScore> fastTable8;
    private static ArrayList<HighScore> fastTable7;
    private static ArrayList<HighScore> fastTable6;
    private static ArrayList<HighScore> fastTable5;
    private static ArrayList<HighScore> fastTable4;
    private static ArrayList<HighScore> fastTable3;
    private static ArrayList<HighScore> fastTable2;
    private static ArrayList<HighScore> fastTable1;
    /**
     * Standard-mode tables, filled by getNewStandardHighScores; the fast-mode tables above are
     * filled by getNewFastHighScores in the same way.
     */
    private static ArrayList<HighScore> standardTable15;
    private static ArrayList<HighScore> standardTable14;
    private static ArrayList<HighScore> standardTable13;
    private static ArrayList<HighScore> standardTable12;
    private static ArrayList<HighScore> standardTable11;
    private static ArrayList<HighScore> standardTable10;
    private static ArrayList<HighScore> standardTable9;
    private static ArrayList<HighScore> standardTable8;
    private static ArrayList<HighScore> standardTable7;
    private static ArrayList<HighScore> standardTable6;
    private static ArrayList<HighScore> standardTable5;
    private static ArrayList<HighScore> standardTable4;
    private static ArrayList<HighScore> standardTable3;
    private static ArrayList<HighScore> standardTable2;
    private static ArrayList<HighScore> standardTable1;

    /**
     * Holds the application context, not the activity, so the layout manager built from it does
     * not pin the activity. Cleared and set to null in onDestroyView and set again on the next
     * onAttach.
     */
    private WeakReference<Context> contextRef;
    /**
     * Host activity, cast to HomeScreen in onAttach; it is preferred over getActivity when the
     * spinner adapter is built.
     */
    private WeakReference<HomeScreen> activityRef;
    /**
     * Root view of whichever layout onCreateView inflated; onStart paints its background through
     * this reference.
     */
    private WeakReference<View> viewRef;

    /**
     * References to the "standard" and "fast" children under "high_scores", set in
     * initializeRecordsListeners and set to null in cleanUpRecords after detaching.
     */
    private DatabaseReference mHighScoresFastRef;
    private DatabaseReference mHighScoresStandardRef;

    /**
     * Built once per view in initializeRecordsListeners and registered or removed by
     * attachListeners and detachListeners; reusing the same objects is what lets
     * removeEventListener find them.
     */
    private ChildEventListener highScoresStandardChildListener;
    private ChildEventListener highScoresFastChildListener;

    /**
     * These four are kept as fields so detachListeners can unhook them from the RecyclerView on
     * pause and attachListeners can hook the same instances back on resume.
     */
    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;

    private DefaultItemAnimator itemAnimator;

    private HighScoresAdapter mAdapter;

    /**
     * Both flags start true and are only set to false, at the end of onStart and after the adapter
     * is reattached in attachListeners.
     */
    private boolean firstLoad = true;
    private boolean firstLoad2 = true;

    /**
     * Set only by a spinner selection; setNewData takes it as its mode argument and both child
     * listeners compare it to the mode of the table they just loaded.
     */
    private int mode = 1; // standard or fast (1 or 2)

    /**
     * Table number currently shown, 5 until updateRecords replaces it with the value
     * RunActivity.getRecordsTableNum derives from the four flags below.
     */
    private int recordsTable = 5;

    private AppCompatCheckBox checkPosition;
    /**
     * The four flags are the only inputs to the table number; each checkbox listener writes its
     * flag and then refreshes. Position and sound start on, color and image start off.
     */
    private boolean positionOn = true;
    private OnCheckedChangeListener checkPositionChangeListener;

    private AppCompatCheckBox checkSound;
    private boolean soundOn = true;
    private OnCheckedChangeListener checkSoundChangeListener;

    private AppCompatCheckBox checkColor;
    private boolean colorOn = false;
    private OnCheckedChangeListener checkColorChangeListener;

    private AppCompatCheckBox checkImage;
    private boolean imageOn = false;
    private OnCheckedChangeListener checkImageChangeListener;

    private Spinner spinnerMode;
    private ArrayAdapter<CharSequence> adapterMode;

    /**
     * True until the first onItemSelected call, so the selection the spinner reports when it is
     * first set up changes the mode without loading a table.
     */
    private boolean onCreateUpdates = true;

    /**
     * Guards attachListeners and detachListeners so each Firebase listener and view listener is
     * registered at most once per attach cycle, and is only removed after it was added.
     */
    private boolean listenersAttached = false;

    // GETTERS AND SETTERS
    public static boolean setPositionOn(RecordsFragment recordsFragment, boolean positionOn) {
        // Writes the flag without refreshing; a caller wanting the shown table to follow must then
        // call refreshRecords. Returns the value it was given.
        recordsFragment.positionOn = positionOn;
        return positionOn;
    }

    /**
     * Static entry used by the checkbox and database listeners; it recomputes the table number and
     * swaps the adapter's data.
     */
    public static void refreshRecords(RecordsFragment recordsFragment) {
        recordsFragment.updateRecords();
    }

    public static boolean setSoundOn(RecordsFragment recordsFragment, boolean soundOn) {
        recordsFragment.soundOn = soundOn;
        return soundOn;
    }

    public static boolean setColorOn(RecordsFragment recordsFragment, boolean colorOn) {
        recordsFragment.colorOn = colorOn;
        return colorOn;
    }

    public static boolean setImageOn(RecordsFragment recordsFragment, boolean imageOn) {
        recordsFragment.imageOn = imageOn;
        return imageOn;
    }

    /**
     * Static bridge the standard child listener calls; returns the table number 1 to 15 that was
     * refilled, or 0 when the snapshot matched no table.
     */
    public static int loadStandardHighScores(RecordsFragment recordsFragment, DataSnapshot snapshot) {
        return recordsFragment.getNewStandardHighScores(snapshot);
    }

    /**
     * Read by the child listeners to decide whether a freshly loaded table is the one on screen.
     */
    public static int getMode(RecordsFragment recordsFragment) {
        return recordsFragment.mode;
    }

    public static int getRecordsTable(RecordsFragment recordsFragment) {
        return recordsFragment.recordsTable;
    }

    /**
     * Fast-mode twin of loadStandardHighScores with the same 0 or 1 to 15 return value.
     */
    public static int loadFastHighScores(RecordsFragment recordsFragment, DataSnapshot snapshot) {
        return recordsFragment.getNewFastHighScores(snapshot);
    }

    // LIFECYCLE

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Both references are set only when still null. contextRef is reset in onDestroyView and
        // so is renewed on the next attach, while activityRef keeps the first host it saw. The
        // cast throws ClassCastException if the host is not a HomeScreen.
        if (context != null) {
            if (contextRef == null) {
                contextRef = new WeakReference<>(context.getApplicationContext());
            }

            if (activityRef == null) {
                activityRef = new WeakReference<>((HomeScreen) context);
            }
        }
    }

    /**
     * Inflates one of two layouts depending on HomeScreen.premiumMode. Only the premium branch
     * creates the spinner, checkboxes, adapter and database listeners, which is why onPause,
     * onResume and the attach and detach methods all check premiumMode again.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Non-premium branch: only the purchase prompt is shown, tinted with the configured accent
        // and font colors; no listeners or tables are set up.
        if (!HomeScreen.premiumMode) {
            View view = inflater.inflate(R.layout.purchase_premium_fragment, container, false);

            viewRef = new WeakReference<>(view);

            TextView upgrade_text =  view.findViewById(R.id.upgrade_text);
            upgrade_text.setShadowLayer(1, 0, 0,
                    Color.parseColor(HomeScreen.config_accent_color));

            TextView upgrade_info =  view.findViewById(R.id.upgrade_info);
            upgrade_info.setShadowLayer(1, 0, 0,
                    Color.parseColor(HomeScreen.config_accent_color));

            // The text color is replaced only when the configured primary font color differs from
            // the literal compared here; otherwise the layout's own color stays.
            if (!HomeScreen.config_primary_font_color.equals("#cccaca")) {
                upgrade_text.setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));

                upgrade_info.setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
            }

            return view;
        } else {
            // Premium branch: the view listeners created below are stored but not attached;
            // attachListeners does that in onResume, so no callback fires while the view is still
            // being built.
            View rootView = inflater.inflate(R.layout.fragment_records, container, false);
            viewRef = new WeakReference<>(rootView);

            // creates the mode spinner and adapter
            spinnerMode = rootView.findViewById(R.id.records_which_mode);
            // Uses the stored HomeScreen when onAttach recorded one and falls back to getActivity
            // otherwise. The spinner_layout dropdown set on the next line is replaced each time
            // attachListeners runs.
            adapterMode = ArrayAdapter.createFromResource(((activityRef != null) ? activityRef.get() : this.getActivity()), R.array.which_table_array, R.layout.spinner_layout);
            adapterMode.setDropDownViewResource(R.layout.spinner_layout);

            checkPosition = rootView.findViewById(R.id.records_check_position);
            // Each checkbox listener stores its new state and then refreshes, which recomputes the
            // table number from all four flags; for example, unticking sound sets soundOn false
            // and loads the table for the new flag combination.
            checkPositionChangeListener = new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    positionOn = isChecked;

                    refreshRecords(RecordsFragment.this);
                }
            };

            checkSound = rootView.findViewById(R.id.records_check_sound);
            checkSoundChangeListener = new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    soundOn = isChecked;

                    refreshRecords(RecordsFragment.this);
                }
            };

            checkColor = rootView.findViewById(R.id.records_check_color);
            checkColorChangeListener = new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    colorOn = isChecked;

                    refreshRecords(RecordsFragment.this);
                }
            };

            checkImage = rootView.findViewById(R.id.records_check_image);
            checkImageChangeListener = new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    imageOn = isChecked;

                    refreshRecords(RecordsFragment.this);
                }
            };

            // Tints the four checkbox labels with the configured font color and an accent-colored
            // shadow; only an Error is caught and logged, so an exception from parseColor still
            // propagates.
            try
            {
                TextView records_pos_check_txt = rootView.findViewById(R.id.records_pos_check_txt);
                records_pos_check_txt.setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
                records_pos_check_txt.setShadowLayer(1, 0, 0,
                        Color.parseColor(HomeScreen.config_accent_color));

                TextView records_sound_check_txt = rootView.findViewById(R.id.records_sound_check_txt);
                records_sound_check_txt.setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
                records_sound_check_txt.setShadowLayer(1, 0, 0,
                        Color.parseColor(HomeScreen.config_accent_color));

                TextView records_color_check_txt = rootView.findViewById(R.id.records_color_check_txt);
                records_color_check_txt.setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
                records_color_check_txt.setShadowLayer(1, 0, 0,
                        Color.parseColor(HomeScreen.config_accent_color));

                TextView records_image_check_txt = rootView.findViewById(R.id.records_image_check_txt);
                records_image_check_txt.setTextColor(Color.parseColor(HomeScreen.config_primary_font_color));
                records_image_check_txt.setShadowLayer(1, 0, 0,
                        Color.parseColor(HomeScreen.config_accent_color));
            }
            catch (Error e)
            {
                Log.e("RecordsFrag 195", "setShadowLayer");
            }

            recyclerView = rootView.findViewById(R.id.records_recycler_view);

            // The layout manager and animator are created only when an application context was
            // stored; without it the RecyclerView gets neither here, and attachListeners likewise
            // sets only non-null ones.
            if (contextRef != null) {
                layoutManager = new LinearLayoutManager(contextRef.get());
                itemAnimator = new DefaultItemAnimator();

                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setItemAnimator(itemAnimator);
            }

            // The adapter receives a background chosen by HomeScreen.backgroundType: 1 gives
            // either the bundled network drawable or a gradient made of the single configured
            // color, and 2 gives a two-color gradient.
            if (HomeScreen.backgroundType == 1) {
                try {
                    if (HomeScreen.config_background_color.equals("old")) {
                        mAdapter = new HighScoresAdapter(null, AppCompatResources.getDrawable(this.getActivity(), R.drawable.neural_network_background));
                    } else {
                        mAdapter = new HighScoresAdapter(null, HomeScreen.getGradient(HomeScreen.gradientDirection, Color.parseColor(HomeScreen.config_background_color), Color.parseColor(HomeScreen.config_background_color)));
                    }
                } catch (Error e) {
                    Log.e("RecordsFrag 215", "setBackground");
                }
            } else if (HomeScreen.backgroundType == 2) { // Gradient
                mAdapter = new HighScoresAdapter(null, HomeScreen.getGradient(HomeScreen.gradientDirection, HomeScreen.backgroundColor1, HomeScreen.backgroundColor2));
            }

            // Covers any other backgroundType, and type 1 when an Error was caught, so the
            // RecyclerView always gets an adapter. The null first argument means no scores are
            // shown until a table loads.
            if (mAdapter == null) {
                mAdapter = new HighScoresAdapter(null);
            }

            recyclerView.setAdapter(mAdapter);

            // Only builds the references and listener objects; nothing is received from the
            // database until onResume calls attachListeners.
            initializeRecordsListeners();

            return rootView;
        } // END if (HomeScreen.premiumMode)
    } // END onCreateView

    /**
     * Tears down in this order: drop the context reference, detach and release everything through
     * cleanUpRecords, then strip the child views of the fragment's root.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (contextRef != null) {
            contextRef.clear();
            contextRef = null;
        }

        // After onPause this detach is a no-op, because listenersAttached is already false; what
        // remains is nulling the references and emptying the shared static tables.
        cleanUpRecords();

        if (this.getView() instanceof ViewGroup) {
            ((ViewGroup) this.getView()).removeAllViews();
        }
    } // END onDestroyView

    /**
     * Spinner position 0 selects standard mode and 1 selects fast mode; any other position leaves
     * mode unchanged.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView == spinnerMode) {
            switch (i) {
                case 0:
                    mode = HomeScreen.STANDARD_MODE;
                    break;
                case 1:
                    mode = HomeScreen.FAST_MODE;
                    break;
            }
            // The first callback, which comes from the spinner's initial selection, only records
            // the mode; later ones load the matching table right away.
            if (!onCreateUpdates) {
                updateRecords();
            }
        }

        // Cleared on every call, even one from another AdapterView, so only the very first
        // callback is skipped.
        onCreateUpdates = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Detaching here stops database callbacks and view listeners while the fragment is not in the
     * foreground; onResume reattaches the same objects.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (HomeScreen.premiumMode) {
            detachListeners();
        }
    } // END onPause

    /**
     * For premium users this is where Firebase starts delivering data: adding a child listener
     * reports every existing child through onChildAdded, which fills the tables.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (HomeScreen.premiumMode) {
            attachListeners();
        }
    } // END onResume

    /**
     * Stores one fixed key and value pair in the bundle before the superclass writes its own
     * state; nothing in this class reads it back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        final String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        final String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
        super.onSaveInstanceState(outState);
    }

    /**
     * Paints the root view's background with the same backgroundType rules used for the adapter in
     * onCreateView, so it runs for both the premium and the purchase layouts.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (HomeScreen.backgroundType == 1) {
            try {
                if (HomeScreen.config_background_color.equals("old")) {
                    this.viewRef.get().setBackground(AppCompatResources.getDrawable(this.getActivity(), R.drawable.neural_network_background));
                } else {
                    this.viewRef.get().setBackgroundColor(Color.parseColor(HomeScreen.config_background_color));
                }
            } catch (Error e) {
                Log.e("RecordsFrag 243", "setBackground");
            }
        } else if (HomeScreen.backgroundType == 2) {
            if (this.viewRef != null) {
                this.viewRef.get().setBackground(HomeScreen.getGradient(HomeScreen.gradientDirection, HomeScreen.backgroundColor1, HomeScreen.backgroundColor2));
            }
        } // END if/else for backgrounds

        // Resets HomeScreen's background-changed flag for this fragment now that the new
        // background has been applied.
        firstLoad = false;
        HomeScreen.backgroundTypeChangedRecordsFrag = false;
    } // END onStart

    /**
     * Registers both child listeners with their database references and hooks the stored layout
     * manager, animator, adapter, spinner adapter and checkbox listeners back onto their views.
     * Each step is skipped when its object is null, which is the case after cleanUpRecords or on
     * the non-premium layout.
     */
    private void attachListeners() {
        if (HomeScreen.premiumMode && !listenersAttached) {
            // Adding a child listener makes Firebase replay every existing child through
            // onChildAdded, so each attach reloads all fifteen tables of each mode.
            if (mHighScoresStandardRef != null) {
                mHighScoresStandardRef.addChildEventListener(highScoresStandardChildListener);
            }

            if (mHighScoresFastRef != null) {
                mHighScoresFastRef.addChildEventListener(highScoresFastChildListener);
            }

            // The adapter's background is refreshed on each attach. Unlike onCreateView, a
            // backgroundType 1 with a configured color gets the bordered drawable here rather than
            // a gradient.
            if (recyclerView != null) {
                if (layoutManager != null) {
                    recyclerView.setLayoutManager(layoutManager);
                }
                if (itemAnimator != null) {
                    recyclerView.setItemAnimator(itemAnimator);
                }
                if (mAdapter != null) {
                    recyclerView.setAdapter(mAdapter);

                    if (HomeScreen.backgroundType == 1) {
                        try {
                            if (mAdapter != null) {
                                if (HomeScreen.config_background_color.equals("old")) {
                                    mAdapter.setDrawable(AppCompatResources.getDrawable(this.getActivity(), R.drawable.neural_network_background));
                                } else {
                                    mAdapter.setDrawable(AppCompatResources.getDrawable(this.getActivity(), R.drawable.border));
                                }
                            }
                        } catch (Error e) {
                            Log.e("RecordsFrag 586", "setBackground");
                        }
                    } else if (HomeScreen.backgroundType == 2) {
                        if (mAdapter != null) {
                            mAdapter.setGradientDrawable(HomeScreen.getGradient(HomeScreen.gradientDirection, HomeScreen.backgroundColor1, HomeScreen.backgroundColor2));
                        }
                    } // END if/else for backgrounds

                    firstLoad2 = false;
                    HomeScreen.backgroundTypeChangedRecordsFrag2 = false;
                } // END if (mAdapter != null)
            } // END if (recyclerView != null)

            // Setting the adapter and listener again makes the spinner report its current
            // selection; onCreateUpdates decides whether that call reloads the table.
            if (spinnerMode != null) {
                spinnerMode.setAdapter(adapterMode);

                spinnerMode.setOnItemSelectedListener(this);
            }

            // Only checkPosition is tested; the other three checkboxes come from the same layout
            // in the same branch of onCreateView and are assumed set whenever it is.
            if (checkPosition != null) {
                checkPosition.setOnCheckedChangeListener(checkPositionChangeListener);
                checkSound.setOnCheckedChangeListener(checkSoundChangeListener);
                checkColor.setOnCheckedChangeListener(checkColorChangeListener);
                checkImage.setOnCheckedChangeListener(checkImageChangeListener);
            }

            // Resets the dropdown resource and then uses the platform's simple dropdown item,
            // replacing the spinner_layout set in onCreateView.
            if (adapterMode != null) {
                adapterMode.setDropDownViewResource(0);
                adapterMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            }

            // Set even when some references were null, so a second call does nothing until
            // detachListeners has run.
            listenersAttached = true;
        } // END if (HomeScreen.premiumMode && !listenersAttached)
    } // END attachListeners

    /**
     * Mirror of attachListeners: removes both database listeners and unhooks the RecyclerView,
     * spinner and checkbox listeners. It acts only when premiumMode is on and listeners are
     * attached, so repeated calls are harmless.
     */
    public void detachListeners() {
        if (HomeScreen.premiumMode && listenersAttached) {
            if (mHighScoresStandardRef != null) {
                if (highScoresStandardChildListener != null) {
                    mHighScoresStandardRef.removeEventListener(highScoresStandardChildListener);
                } else {
                    mHighScoresStandardRef.addValueEventListener(null);
                }
            }

            if (mHighScoresFastRef != null) {
                if (highScoresFastChildListener != null) {
                    mHighScoresFastRef.removeEventListener(highScoresFastChildListener);
                } else {
                    mHighScoresFastRef.addValueEventListener(null);
                }
            }

            // The layout manager, animator and adapter fields themselves are kept so
            // attachListeners can put the same objects back.
            if (recyclerView != null) {
                if (layoutManager != null) {
                    recyclerView.setLayoutManager(null);
                }
                if (itemAnimator != null) {
                    recyclerView.setItemAnimator(null);
                }
                if (mAdapter != null) {
                    recyclerView.setAdapter(null);
                }
            }

            // Clearing the spinner's listener along with its adapter means no selection callback
            // can fire while the fragment is paused.
            if (spinnerMode != null) {
                spinnerMode.setAdapter(null);

                spinnerMode.setOnItemSelectedListener(null);
            }

            if (checkPosition != null) {
                checkPosition.setOnCheckedChangeListener(null);
                checkSound.setOnCheckedChangeListener(null);
                checkColor.setOnCheckedChangeListener(null);
                checkImage.setOnCheckedChangeListener(null);
            }

            if (adapterMode != null) {
                adapterMode.setDropDownViewResource(0);
            }

            listenersAttached = false;
        }
    } // END detachListeners

    /**
     * Final teardown for a destroyed view. Detaching must come first because it needs the database
     * references and listener objects that are set to null right after.
     */
    private void cleanUpRecords() {

        detachListeners();

        // With the references and listeners set to null, the next onCreateView builds fresh ones
        // in initializeRecordsListeners, since it creates listeners only when the fields are null.
        mHighScoresFastRef = null;
        mHighScoresStandardRef = null;

        highScoresFastChildListener = null;
        highScoresStandardChildListener = null;

        // Strips the RecyclerView of children, attach and scroll listeners, layout manager,
        // animator and adapter so it holds nothing from this fragment.
        if (recyclerView != null) {
            recyclerView.removeAllViews();
            recyclerView.clearOnChildAttachStateChangeListeners();
            recyclerView.clearOnScrollListeners();
            recyclerView.setLayoutManager(null);
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
        }

        if (adapterMode != null) {
            adapterMode = null;
        }

        // The adapter is released before the static tables are emptied, so it gives up its data
        // before those shared lists are cleared.
        if (mAdapter != null) {
            mAdapter.release();
            mAdapter = null;
        }

        // Each table list is cleared in place before its field is set to null. Any other holder of
        // that same list object sees it empty, and getArrayList returns empty lists until the
        // listeners refill the tables.
        if (standardTable1 != null) {
            standardTable1.clear();
            standardTable1 = null;
        }

        if (standardTable2 != null) {
            standardTable2.clear();
            standardTable2 = null;
        }

        if (standardTable3 != null) {
            standardTable3.clear();
            standardTable3 = null;
        }

        if (standardTable4 != null) {
            standardTable4.clear();
            standardTable4 = null;
        }

        if (standardTable5 != null) {
            standardTable5.clear();
            standardTable5 = null;
        }

        if (standardTable6 != null) {
            standardTable6.clear();
            standardTable6 = null;
        }

        if (standardTable7 != null) {
            standardTable7.clear();
            standardTable7 = null;
        }

        if (standardTable8 != null) {
            standardTable8.clear();
            standardTable8 = null;
        }

        if (standardTable9 != null) {
            standardTable9.clear();
            standardTable9 = null;
        }

        if (standardTable10 != null) {
            standardTable10.clear();
            standardTable10 = null;
        }

        if (standardTable11 != null) {
            standardTable11.clear();
            standardTable11 = null;
        }

        if (standardTable12 != null) {
            standardTable12.clear();
            standardTable12 = null;
        }

        if (standardTable13 != null) {
            standardTable13.clear();
            standardTable13 = null;
        }

        if (standardTable14 != null) {
            standardTable14.clear();
            standardTable14 = null;
        }

        if (standardTable15 != null) {
            standardTable15.clear();
            standardTable15 = null;
        }

        if (fastTable1 != null) {
            fastTable1.clear();
            fastTable1 = null;
        }

        if (fastTable2 != null) {
            fastTable2.clear();
            fastTable2 = null;
        }

        if (fastTable3 != null) {
            fastTable3.clear();
            fastTable3 = null;
        }

        if (fastTable4 != null) {
            fastTable4.clear();
            fastTable4 = null;
        }

        if (fastTable5 != null) {
            fastTable5.clear();
            fastTable5 = null;
        }

        if (fastTable6 != null) {
            fastTable6.clear();
            fastTable6 = null;
        }

        if (fastTable7 != null) {
            fastTable7.clear();
            fastTable7 = null;
        }

        if (fastTable8 != null) {
            fastTable8.clear();
            fastTable8 = null;
        }

        if (fastTable9 != null) {
            fastTable9.clear();
            fastTable9 = null;
        }

        if (fastTable10 != null) {
            fastTable10.clear();
            fastTable10 = null;
        }

        if (fastTable11 != null) {
            fastTable11.clear();
            fastTable11 = null;
        }

        if (fastTable12 != null) {
            fastTable12.clear();
            fastTable12 = null;
        }

        if (fastTable13 != null) {
            fastTable13.clear();
            fastTable13 = null;
        }

        if (fastTable14 != null) {
            fastTable14.clear();
            fastTable14 = null;
        }

        if (fastTable15 != null) {
            fastTable15.clear();
            fastTable15 = null;
        }
    } // END cleanUpRecords

    /**
     * Returns a new list holding the entries of one table. setNum 1 means standard and 2 fast, and
     * level is 1 to 15; for example getArrayList(2, 4) copies fastTable4. Any other setNum or
     * level, or a table that is null or empty, gives an empty list, never null.
     */
    public static ArrayList<HighScore> getArrayList(int setNum, int level) {

        // The result is always this fresh list, so a caller that changes it does not touch the
        // shared static tables.
        ArrayList<HighScore> arrayListHighScores = new ArrayList<>();

        switch (setNum) {
            case 1: // Standard
                switch (level) {
                    case 1:
                        // The null test matters because a table stays null until its database
                        // child has loaded and goes back to null in cleanUpRecords.
                        if (standardTable1 != null && standardTable1.size() > 0) {
                            arrayListHighScores.addAll(standardTable1);
                        }
                        break;
                    case 2:
                        if (standardTable2 != null && standardTable2.size() > 0) {
                            arrayListHighScores.addAll(standardTable2);
                        }
                        break;
                    case 3:
                        if (standardTable3 != null && standardTable3.size() > 0) {
                            arrayListHighScores.addAll(standardTable3);
                        }
                        break;
                    case 4:
                        if (standardTable4 != null && standardTable4.size() > 0) {
                            arrayListHighScores.addAll(standardTable4);
                        }
                        break;
                    case 5:
                        if (standardTable5 != null && standardTable5.size() > 0) {
                            arrayListHighScores.addAll(standardTable5);
                        }
                        break;
                    case 6:
                        if (standardTable6 != null && standardTable6.size() > 0) {
                            arrayListHighScores.addAll(standardTable6);
                        }
                        break;
                    case 7:
                        if (standardTable7 != null && standardTable7.size() > 0) {
                            arrayListHighScores.addAll(standardTable7);
                        }
                        break;
                    case 8:
                        if (standardTable8 != null && standardTable8.size() > 0) {
                            arrayListHighScores.addAll(standardTable8);
                        }
                        break;
                    case 9:
                        if (standardTable9 != null && standardTable9.size() > 0) {
                            arrayListHighScores.addAll(standardTable9);
                        }
                        break;
                    case 10:
                        if (standardTable10 != null && standardTable10.size() > 0) {
                            arrayListHighScores.addAll(standardTable10);
                        }
                        break;
                    case 11:
                        if (standardTable11 != null && standardTable11.size() > 0) {
                            arrayListHighScores.addAll(standardTable11);
                        }
                        break;
                    case 12:
                        if (standardTable12 != null && standardTable12.size() > 0) {
                            arrayListHighScores.addAll(standardTable12);
                        }
                        break;
                    case 13:
                        if (standardTable13 != null && standardTable13.size() > 0) {
                            arrayListHighScores.addAll(standardTable13);
                        }
                        break;
                    case 14:
                        if (standardTable14 != null && standardTable14.size() > 0) {
                            arrayListHighScores.addAll(standardTable14);
                        }
                        break;
                    case 15:
                        if (standardTable15 != null && standardTable15.size() > 0) {
                            arrayListHighScores.addAll(standardTable15);
                        }
                        break;
                }
                break;

            case 2: // Fast
                switch (level) {
                    case 1:
                        if (fastTable1 != null && fastTable1.size() > 0) {
                            arrayListHighScores.addAll(fastTable1);
                        }
                        break;
                    case 2:
                        if (fastTable2 != null && fastTable2.size() > 0) {
                            arrayListHighScores.addAll(fastTable2);
                        }
                        break;
                    case 3:
                        if (fastTable3 != null && fastTable3.size() > 0) {
                            arrayListHighScores.addAll(fastTable3);
                        }
                        break;
                    case 4:
                        if (fastTable4 != null && fastTable4.size() > 0) {
                            arrayListHighScores.addAll(fastTable4);
                        }
                        break;
                    case 5:
                        if (fastTable5 != null && fastTable5.size() > 0) {
                            arrayListHighScores.addAll(fastTable5);
                        }
                        break;
                    case 6:
                        if (fastTable6 != null && fastTable6.size() > 0) {
                            arrayListHighScores.addAll(fastTable6);
                        }
                        break;
                    case 7:
                        if (fastTable7 != null && fastTable7.size() > 0) {
                            arrayListHighScores.addAll(fastTable7);
                        }
                        break;
                    case 8:
                        if (fastTable8 != null && fastTable8.size() > 0) {
                            arrayListHighScores.addAll(fastTable8);
                        }
                        break;
                    case 9:
                        if (fastTable9 != null && fastTable9.size() > 0) {
                            arrayListHighScores.addAll(fastTable9);
                        }
                        break;
                    case 10:
                        if (fastTable10 != null && fastTable10.size() > 0) {
                            arrayListHighScores.addAll(fastTable10);
                        }
                        break;
                    case 11:
                        if (fastTable11 != null && fastTable11.size() > 0) {
                            arrayListHighScores.addAll(fastTable11);
                        }
                        break;
                    case 12:
                        if (fastTable12 != null && fastTable12.size() > 0) {
                            arrayListHighScores.addAll(fastTable12);
                        }
                        break;
                    case 13:
                        if (fastTable13 != null && fastTable13.size() > 0) {
                            arrayListHighScores.addAll(fastTable13);
                        }
                        break;
                    case 14:
                        if (fastTable14 != null && fastTable14.size() > 0) {
                            arrayListHighScores.addAll(fastTable14);
                        }
                        break;
                    case 15:
                        if (fastTable15 != null && fastTable15.size() > 0) {
                            arrayListHighScores.addAll(fastTable15);
                        }
                        break;
                }
                break;
        }

        // The entries are the same HighScore objects as in the table; only the list itself is new.
        return arrayListHighScores;
    }

    /**
     * Refills the fast table named by the snapshot key "table_1" to "table_15" and returns that
     * number. For example, a snapshot keyed "table_3" with four children leaves fastTable3 holding
     * four entries in descending order and returns 3. Returns 0 for a null key, a snapshot without
     * children, or any other key.
     */
    private int getNewFastHighScores(DataSnapshot dataSnapshot) {

        // A child with no children returns 0 before the switch, so its table keeps whatever it
        // held; for example, an emptied "table_6" leaves fastTable6 unchanged.
        if (dataSnapshot.getKey() == null || !dataSnapshot.hasChildren()) {
            return 0;
        }

        // Each case has the same shape: create or clear the table, convert every child to a
        // HighScore, sort, reverse, and return the case's number.
        switch (dataSnapshot.getKey()) {
            case "table_1":
                // Clearing an existing list rather than replacing it keeps the same object, which
                // is what setNewData passes to the adapter.
                if (fastTable1 == null) {
                    fastTable1 = new ArrayList<>();
                } else {
                    fastTable1.clear();
                }
                // Children are read in the order the snapshot gives them; the order in the table
                // comes only from the sort that follows.
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    fastTable1.add(highScore);
                }
                // Sorting by HighScore's natural order and then reversing yields descending order;
                // natural order [a, b, c] becomes [c, b, a].
                Collections.sort(fastTable1);
                Collections.reverse(fastTable1);
                // The returned number lets the caller compare it with recordsTable and refresh
                // only when this table is the one shown.
                return 1;
            case "table_2":
                if (fastTable2 == null) {
                    fastTable2 = new ArrayList<>();
                } else {
                    fastTable2.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    fastTable2.add(highScore);
                }
                Collections.sort(fastTable2);
                Collections.reverse(fastTable2);
                return 2;
            case "table_3":
                if (fastTable3 == null) {
                    fastTable3 = new ArrayList<>();
                } else {
                    fastTable3.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    fastTable3.add(highScore);
                }
                Collections.sort(fastTable3);
                Collections.reverse(fastTable3);
                return 3;
            case "table_4":
                if (fastTable4 == null) {
                    fastTable4 = new ArrayList<>();
                } else {
                    fastTable4.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    fastTable4.add(highScore);
                }
                Collections.sort(fastTable4);
                Collections.reverse(fastTable4);
                return 4;
            case "table_5":
                if (fastTable5 == null) {
                    fastTable5 = new ArrayList<>();
                } else {
                    fastTable5.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    fastTable5.add(highScore);
                }
                Collections.sort(fastTable5);
                Collections.reverse(fastTable5);
                return 5;
            case "table_6":
                if (fastTable6 == null) {
                    fastTable6 = new ArrayList<>();
                } else {
                    fastTable6.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    fastTable6.add(highScore);
                }
                Collections.sort(fastTable6);
                Collections.reverse(fastTable6);
                return 6;
            // Same create-or-clear, fill, sort and reverse sequence as table_1, for table 7.
            case "table_7":
                if (fastTable7 == null) {
                    fastTable7 = new ArrayList<>();
                } else {
                    fastTable7.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    fastTable7.add(highScore);
                }
                Collections.sort(fastTable7);
                Collections.reverse(fastTable7);
                return 7;
            case "table_8":
                if (fastTable8 == null) {
                    fastTable8 = new ArrayList<>();
                } else {
                    fastTable8.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    fastTable8.add(highScore);
                }
                Collections.sort(fastTable8);
                Collections.reverse(fastTable8);
                return 8;
            case "table_9":
                if (fastTable9 == null) {
                    fastTable9 = new ArrayList<>();
                } else {
                    fastTable9.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    fastTable9.add(highScore);
                }
                Collections.sort(fastTable9);
                Collections.reverse(fastTable9);
                return 9;
            case "table_10":
                if (fastTable10 == null) {
                    fastTable10 = new ArrayList<>();
                } else {
                    fastTable10.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    fastTable10.add(highScore);
                }
                Collections.sort(fastTable10);
                Collections.reverse(fastTable10);
                return 10;
            case "table_11":
                if (fastTable11 == null) {
                    fastTable11 = new ArrayList<>();
                } else {
                    fastTable11.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    fastTable11.add(highScore);
                }
                Collections.sort(fastTable11);
                Collections.reverse(fastTable11);
                return 11;
            case "table_12":
                if (fastTable12 == null) {
                    fastTable12 = new ArrayList<>();
                } else {
                    fastTable12.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    fastTable12.add(highScore);
                }
                Collections.sort(fastTable12);
                Collections.reverse(fastTable12);
                return 12;
            case "table_13":
                if (fastTable13 == null) {
                    fastTable13 = new ArrayList<>();
                } else {
                    fastTable13.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    fastTable13.add(highScore);
                }
                Collections.sort(fastTable13);
                Collections.reverse(fastTable13);
                return 13;
            case "table_14":
                if (fastTable14 == null) {
                    fastTable14 = new ArrayList<>();
                } else {
                    fastTable14.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    fastTable14.add(highScore);
                }
                Collections.sort(fastTable14);
                Collections.reverse(fastTable14);
                return 14;
            // Last table handled; a key such as "table_16" or "table_0" matches no case and falls
            // through to return 0.
            case "table_15":
                if (fastTable15 == null) {
                    fastTable15 = new ArrayList<>();
                } else {
                    fastTable15.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    fastTable15.add(highScore);
                }
                Collections.sort(fastTable15);
                Collections.reverse(fastTable15);
                return 15;
        }

        // Reached only when the key matched none of the fifteen cases; no table is touched.
        return 0;
    }

    /**
     * Standard-mode twin of getNewFastHighScores: the same keys "table_1" to "table_15", the same
     * descending order and the same return values, but writing the standardTable fields.
     */
    private int getNewStandardHighScores(DataSnapshot dataSnapshot) {

        // With no key or no children nothing is refilled and 0 is returned, which never equals a
        // table number of 1 to 15, so no refresh follows.
        if (dataSnapshot.getKey() == null || !dataSnapshot.hasChildren()) {
            return 0;
        }

        // The keys are matched as exact strings, so the database children under "standard" must be
        // named in this form to be loaded.
        switch (dataSnapshot.getKey()) {
            case "table_1":
                if (standardTable1 == null) {
                    standardTable1 = new ArrayList<>();
                } else {
                    standardTable1.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    standardTable1.add(highScore);
                }
                // Same sort then reverse as the fast tables, so entries appear in descending
                // HighScore order.
                Collections.sort(standardTable1);
                Collections.reverse(standardTable1);
                return 1;
            case "table_2":
                if (standardTable2 == null) {
                    standardTable2 = new ArrayList<>();
                } else {
                    standardTable2.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    standardTable2.add(highScore);
                }
                Collections.sort(standardTable2);
                Collections.reverse(standardTable2);
                return 2;
            case "table_3":
                if (standardTable3 == null) {
                    standardTable3 = new ArrayList<>();
                } else {
                    standardTable3.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    standardTable3.add(highScore);
                }
                Collections.sort(standardTable3);
                Collections.reverse(standardTable3);
                return 3;
            case "table_4":
                if (standardTable4 == null) {
                    standardTable4 = new ArrayList<>();
                } else {
                    standardTable4.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    standardTable4.add(highScore);
                }
                Collections.sort(standardTable4);
                Collections.reverse(standardTable4);
                return 4;
            case "table_5":
                if (standardTable5 == null) {
                    standardTable5 = new ArrayList<>();
                } else {
                    standardTable5.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    standardTable5.add(highScore);
                }
                Collections.sort(standardTable5);
                Collections.reverse(standardTable5);
                return 5;
            case "table_6":
                if (standardTable6 == null) {
                    standardTable6 = new ArrayList<>();
                } else {
                    standardTable6.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    standardTable6.add(highScore);
                }
                Collections.sort(standardTable6);
                Collections.reverse(standardTable6);
                return 6;
            case "table_7":
                if (standardTable7 == null) {
                    standardTable7 = new ArrayList<>();
                } else {
                    standardTable7.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    standardTable7.add(highScore);
                }
                Collections.sort(standardTable7);
                Collections.reverse(standardTable7);
                return 7;
            case "table_8":
                if (standardTable8 == null) {
                    standardTable8 = new ArrayList<>();
                } else {
                    standardTable8.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    standardTable8.add(highScore);
                }
                Collections.sort(standardTable8);
                Collections.reverse(standardTable8);
                return 8;
            case "table_9":
                if (standardTable9 == null) {
                    standardTable9 = new ArrayList<>();
                } else {
                    standardTable9.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    standardTable9.add(highScore);
                }
                Collections.sort(standardTable9);
                Collections.reverse(standardTable9);
                return 9;
            // Two-digit keys match in full only, so "table_10" never collides with "table_1".
            case "table_10":
                if (standardTable10 == null) {
                    standardTable10 = new ArrayList<>();
                } else {
                    standardTable10.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    standardTable10.add(highScore);
                }
                Collections.sort(standardTable10);
                Collections.reverse(standardTable10);
                return 10;
            case "table_11":
                if (standardTable11 == null) {
                    standardTable11 = new ArrayList<>();
                } else {
                    standardTable11.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    standardTable11.add(highScore);
                }
                Collections.sort(standardTable11);
                Collections.reverse(standardTable11);
                return 11;
            case "table_12":
                if (standardTable12 == null) {
                    standardTable12 = new ArrayList<>();
                } else {
                    standardTable12.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    standardTable12.add(highScore);
                }
                Collections.sort(standardTable12);
                Collections.reverse(standardTable12);
                return 12;
            case "table_13":
                if (standardTable13 == null) {
                    standardTable13 = new ArrayList<>();
                } else {
                    standardTable13.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    standardTable13.add(highScore);
                }
                Collections.sort(standardTable13);
                Collections.reverse(standardTable13);
                return 13;
            case "table_14":
                if (standardTable14 == null) {
                    standardTable14 = new ArrayList<>();
                } else {
                    standardTable14.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    standardTable14.add(highScore);
                }
                Collections.sort(standardTable14);
                Collections.reverse(standardTable14);
                return 14;
            case "table_15":
                if (standardTable15 == null) {
                    standardTable15 = new ArrayList<>();
                } else {
                    standardTable15.clear();
                }
                for (DataSnapshot HighScoreSnapshot : dataSnapshot.getChildren()) {
                    HighScore highScore = HighScoreSnapshot.getValue(HighScore.class);
                    standardTable15.add(highScore);
                }
                Collections.sort(standardTable15);
                Collections.reverse(standardTable15);
                // Each standard case returns its own table number, which the standard listener
                // compares with recordsTable when mode is standard.
                return 15;
        }

        // Unmatched keys fall through here and leave every table unchanged.
        return 0;
    }

    /**
     * Builds the database references and the two child listener objects but registers nothing;
     * attachListeners does that. The listener objects are created only when their fields are null,
     * so they survive pause and resume and are rebuilt only after cleanUpRecords.
     */
    private void initializeRecordsListeners() {

        // The references are built from the default FirebaseDatabase instance, rooted at its
        // "high_scores" node.
        DatabaseReference firebaseDatabase = FirebaseDatabase.getInstance().getReference();

        DatabaseReference myRef = firebaseDatabase.child("high_scores");

        // keepSynced asks the Firebase client to keep a local copy of the whole "high_scores"
        // subtree current, so the tables can fill from the cache when listeners attach.
        myRef.keepSynced(true);

        String levelStandardKey = "standard";
        // The "standard" and "fast" children each hold one child per table, keyed "table_1" to
        // "table_15", which the loaders expect.
        mHighScoresStandardRef = myRef.child(levelStandardKey);

        String levelFastKey = "fast";
        mHighScoresFastRef = myRef.child(levelFastKey);

        if (highScoresStandardChildListener == null) {
            highScoresStandardChildListener = new ChildEventListener() {

                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                    // onChildAdded fires for each existing table when the listener is attached and
                    // for each new one afterwards. The table is always stored, but the list on
                    // screen is swapped only when standard mode is selected and the loaded number
                    // equals recordsTable.
                    int refreshLevel = loadStandardHighScores(RecordsFragment.this, dataSnapshot);
                    if ((getMode(RecordsFragment.this) == HomeScreen.STANDARD_MODE) && (getRecordsTable(RecordsFragment.this) == refreshLevel)) {
                        refreshRecords(RecordsFragment.this);
                    }
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                    // A changed child reloads its whole table through the same loader, so one new
                    // score rewrites and re-sorts all entries of that table.
                    int refreshLevel = loadStandardHighScores(RecordsFragment.this, dataSnapshot);
                    if ((getMode(RecordsFragment.this) == HomeScreen.STANDARD_MODE) && (getRecordsTable(RecordsFragment.this) == refreshLevel)) {
                        refreshRecords(RecordsFragment.this);
                    }
                }

                // Removals, moves and cancellations are not handled, so a removed child leaves its
                // last loaded table in place.
                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            };
        }

        // Fast-mode listener with the same logic, refreshing only while fast mode is selected.
        if (highScoresFastChildListener == null) {
            highScoresFastChildListener = new ChildEventListener() {

                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                    // For example, a change to "fast/table_7" reloads fastTable7 and returns 7;
                    // with fast mode selected and recordsTable 7 the list on screen is replaced,
                    // and otherwise the data waits until that table is selected.
                    int refreshLevel = loadFastHighScores(RecordsFragment.this, dataSnapshot);
                    if ((getMode(RecordsFragment.this) == HomeScreen.FAST_MODE) && (getRecordsTable(RecordsFragment.this) == refreshLevel)) {
                        refreshRecords(RecordsFragment.this);
                    }
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                    int refreshLevel = loadFastHighScores(RecordsFragment.this, dataSnapshot);
                    if ((getMode(RecordsFragment.this) == HomeScreen.FAST_MODE) && (getRecordsTable(RecordsFragment.this) == refreshLevel)) {
                        refreshRecords(RecordsFragment.this);
                    }
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            };
        } // END if
    } // END initializeRecordsListeners

    /**
     * Hands the adapter the static list for the given mode and table number; for example mode 2
     * with table 7 passes fastTable7. The list object itself is passed, and it is null when that
     * table has not loaded. Table 0 passes null explicitly, and any mode or number outside these
     * cases leaves the adapter's data unchanged.
     */
    private void setNewData(int mode, int recordsTable) {

        switch (mode) {
            case 1: // standard
                switch (recordsTable) {
                    // Table number 0 clears the displayed scores by passing null.
                    case 0:
                        mAdapter.setHighScores(null);
                        break;
                    case 1:
                        // Standard tables 1 to 15 map one to one onto the standardTable fields.
                        mAdapter.setHighScores(standardTable1);
                        break;
                    case 2:
                        mAdapter.setHighScores(standardTable2);
                        break;
                    case 3:
                        mAdapter.setHighScores(standardTable3);
                        break;
                    case 4:
                        mAdapter.setHighScores(standardTable4);
                        break;
                    case 5:
                        mAdapter.setHighScores(standardTable5);
                        break;
                    case 6:
                        mAdapter.setHighScores(standardTable6);
                        break;
                    case 7:
                        mAdapter.setHighScores(standardTable7);
                        break;
                    case 8:
                        mAdapter.setHighScores(standardTable8);
                        break;
                    case 9:
                        mAdapter.setHighScores(standardTable9);
                        break;
                    case 10:
                        mAdapter.setHighScores(standardTable10);
                        break;
                    case 11:
                        mAdapter.setHighScores(standardTable11);
                        break;
                    case 12:
                        mAdapter.setHighScores(standardTable12);
                        break;
                    case 13:
                        mAdapter.setHighScores(standardTable13);
                        break;
                    case 14:
                        mAdapter.setHighScores(standardTable14);
                        break;
                    case 15:
                        mAdapter.setHighScores(standardTable15);
                        break;
                } // END switch recordsTable
                break;

            // Fast tables 1 to 15 map one to one onto the fastTable fields in the same way.
            case 2: // fast
                switch (recordsTable) {
                    case 0:
                        mAdapter.setHighScores(null);
                        break;
                    case 1:
                        mAdapter.setHighScores(fastTable1);
                        break;
                    case 2:
                        mAdapter.setHighScores(fastTable2);
                        break;
                    case 3:
                        mAdapter.setHighScores(fastTable3);
                        break;
                    case 4:
                        mAdapter.setHighScores(fastTable4);
                        break;
                    case 5:
                        mAdapter.setHighScores(fastTable5);
                        break;
                    case 6:
                        mAdapter.setHighScores(fastTable6);
                        break;
                    case 7:
                        mAdapter.setHighScores(fastTable7);
                        break;
                    case 8:
                        mAdapter.setHighScores(fastTable8);
                        break;
                    case 9:
                        mAdapter.setHighScores(fastTable9);
                        break;
                    case 10:
                        mAdapter.setHighScores(fastTable10);
                        break;
                    case 11:
                        mAdapter.setHighScores(fastTable11);
                        break;
                    case 12:
                        mAdapter.setHighScores(fastTable12);
                        break;
                    case 13:
                        mAdapter.setHighScores(fastTable13);
                        break;
                    case 14:
                        mAdapter.setHighScores(fastTable14);
                        break;
                    case 15:
                        // Highest table number handled; larger numbers match no case.
                        mAdapter.setHighScores(fastTable15);
                        break;
                } // END switch recordsTable
                break;
        } // END switch mode
    } // END setNewData

    /**
     * Shared refresh path for spinner changes, checkbox changes and database updates: it makes
     * sure listeners are attached, recomputes the table number, and swaps the adapter's data.
     */
    private void updateRecords() {

        // A refresh that arrives before onResume, or after onPause, registers the listeners here;
        // the guard inside attachListeners still prevents double registration.
        if (!listenersAttached) {
            attachListeners();
        }

        // recordsTable always follows the four flags, so a database update for another table
        // number never replaces the displayed list.
        recordsTable = RunActivity.getRecordsTableNum(positionOn, soundOn, colorOn, imageOn);

        // setNewData calls the adapter without a null check, so this path relies on mAdapter being
        // set, which onCreateView's premium branch does.
        setNewData(mode, recordsTable);
    } // END updateRecords
} // END class
