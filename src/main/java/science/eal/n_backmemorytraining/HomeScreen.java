/*
 * Acts as the app's main screen. It reads appearance, mode and background settings from the
 * default shared preferences into static fields. It then builds the toolbar, a tabbed view pager,
 * a side drawer and a retained task fragment, and starts billing. After billing, premium mode sets
 * up Firebase sign-in and a per-user database listener. These listeners are attached in onResume
 * and removed in onPause, and boolean flags keep any of them from being attached twice. Otherwise
 * the ad-consent flow runs and leads to starting ad banners in the first two pages. Static helpers
 * give the gradient backgrounds and the 4:00 training-day rule, and static accessors let the
 * anonymous listeners reach private state.
 */
package science.eal.n_backmemorytraining;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.firebase.ui.auth.AuthUI;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Locale;

import science.eal.n_backmemorytraining.TwoStageRate.FeedbackWithRatingReceivedListener;
import science.eal.n_backmemorytraining.TwoStageRate.TwoStageRate;
import science.eal.n_backmemorytraining.billing.AppBilling2;

/**
 * Handles drawer item clicks as the navigation listener and receives continueClick from the
 * clear-data warning dialog, which deletes a whole record table.
 */
public class HomeScreen extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, ClearDataWarningFragment.RemoveDataClicks {

//    Config values, loaded from the default SharedPreferences in onCreate.
    public static String config_welcome_message;
    /**
     * Each of these is read as a string. All except the welcome message and
     * config_background_color are passed to Color.parseColor, so each must be a parseable color
     * string such as "#3e3c3c". config_background_color is only compared with "old" in onStart.
     */
    public static String config_background_color;
    public static String config_app_bar_color;
    public static String config_navigation_bar_color;
    public static String config_primary_font_color;
    public static String config_accent_color;
    public static String config_link_color;
//    end config values.

    public static int backgroundType = 1;
    /**
     * backgroundType 1 means the header gets an image or the app bar color, and 2 means a
     * gradient. The color and direction defaults here are overwritten in onCreate from the
     * "background_1", "background_2" and "gradient_direction" preferences.
     */
    public static int backgroundColor1 = -7925487;
    public static int backgroundColor2 = -14575885;
    public static int gradientDirection = 3;

    /**
     * Looked up by TAG_TASK_FRAGMENT in onCreate so that a recreated activity reuses the existing
     * fragment instead of adding a second one. onDestroy removes it only when the activity is
     * finishing.
     */
    private TaskFragment mTaskFragment;
    private static final String TAG_TASK_FRAGMENT = "task_fragment";
    /**
     * Holds the application context, not the activity, and is used for toasts and for the content
     * resolver in continueClick.
     */
    private WeakReference<Context> weakActivityContext;

    public static int viewPagerID;


    // Query selection and projections for the user data tables;
    public static final String selection = "_id=?";
    /**
     * Selects the single row whose _id is 1. The standard and fast projections list the same two
     * columns, and the Main variants add _id and the four score columns.
     */
    public static final String[] selectionArgs = { "1" };
    public static final String[] standardProjection = {
            "date",
            "n_back_level"
    };

    public static final String[] fastProjection = {
            "date",
            "n_back_level"
    };

    public static final String[] standardProjectionMain = {
            "_id",
            "date",
            "n_back_level",
            "position_score",
            "sound_score",
            "color_score",
            "image_score"
    };

    public static final String[] fastProjectionMain = {
            "_id",
            "date",
            "n_back_level",
            "position_score",
            "sound_score",
            "color_score",
            "image_score"
    };

// // FIREBASE;
    public static FirebaseUser user = null;
    /**
     * Replaced on every onDataChange. The previous object gets clearMemory first, and the new one
     * is either read from the snapshot or built from the signed-in user's name and email.
     */
    public static User userData = new User();
    /**
     * Set to true only when onDataChange finds no stored record and creates one. Opening the
     * profile update from the drawer sets it back to false before starting RegisterUser.
     */
    public static boolean firstRegistration = false;
    public static boolean premiumMode = false;
    public static boolean purchaseQueryFinished = false;
    public static boolean[] whichPurchase = {false, false, false, false, false, false, false};

    /**
     * Points at the "users" node, and each user's record is the child keyed by the Firebase uid.
     * It is created in initiateSignIn and rebuilt by the auth listener if it is found null.
     */
    private DatabaseReference mUsersReference;
    private ValueEventListener userDataChangeListener;
    private TwoStageRate twoStageRate;
    private FeedbackWithRatingReceivedListener feedbackListener;
    private boolean userSignedIn;
    /**
     * While true, the auth listener shows the welcome toast on sign-in and builds the sign-in
     * intent with the one-argument smart-lock setting. It is set to false after the first
     * signed-in callback.
     */
    private boolean firstSignIn = true;
    /**
     * authListenerAdded and userDataListenerAdded record whether each listener is currently
     * attached. onResume, premiumCheckFinished, removeAds, updateUI and the auth listener check
     * them before adding, and onPause and sign-out clear them, so a listener is never attached
     * twice.
     */
    private boolean authListenerAdded = false;
    private boolean userDataListenerAdded = false;
    /**
     * Set by initiateSignIn, so that mFirebaseAuth and mAuthStateListener are non-null once it is
     * true.
     */
    private boolean signInInitialized = false;
    private boolean previouslyPremium = false;
    /**
     * previouslyPremium and uiUpdatedPremium keep the premium UI change in updateUI from running
     * again. notFirst makes the first onResume after creation skip the listener setup.
     */
    private boolean uiUpdatedPremium = false;
    private boolean notFirst = false;
    private static final String subjectLine = "User Feedback";
    private static final String developerEmail = "feedback@app.example";
    private boolean recordsFragUpdated = false;

    private FirebaseAuth mFirebaseAuth;
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    /**
     * Request code passed to startActivityForResult for the sign-in screen and matched in
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 123;

    /**
     * Loader ids and mode numbers. The mode values match the "select_mode" preference, whose
     * default "1" is the standard mode, and the continueClick options, where 1 clears the standard
     * table and 2 clears the fast table.
     */
    public static final int STANDARD_LOADER = 0;
    public static final int FAST_LOADER = 1;
    public static final int STANDARD_MODE = 1;
    public static final int FAST_MODE = 2;

    private ActionBarDrawerToggle toggle;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private Toolbar toolbar;
    /**
     * The drawer header view, whose background onStart sets from backgroundType.
     */
    private View header = null;

    private FirebaseAnalytics mFirebaseAnalytics;

    private ConsentForm consentForm;
    /**
     * Stays "non-personalized" until the consent flow or the consent form sets it from the user's
     * choice or location.
     */
    public static String admobType = "non-personalized";

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FixedTabsPagerAdapter pagerAdapter;

    public static boolean firstInitialization = true;
    private AppBilling2 appBilling;

    /**
     * Change flags for different screens. Only backgroundTypeChangedHomeScreen is written in this
     * class, where onStart clears it after restyling the header.
     */
    public static boolean backgroundTypeChangedProgFrag;
    public static boolean backgroundTypeChangedRecordsFrag;
    public static boolean backgroundTypeChangedRecordsFrag2;
    public static boolean backgroundTypeChangedHomeFrag;
    public static boolean backgroundTypeChangedHomeScreen;
    public static boolean backgroundTypeChangedAbout;
    public static boolean backgroundTypeChangedTutorial;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        // Uses the application context so that the stored reference does not keep this activity
        // alive.
        weakActivityContext = new WeakReference<>(getApplicationContext());
        // With readAgain false, the XML defaults are written only the first time, so values the
        // user has changed are not reset.
        PreferenceManager.setDefaultValues(weakActivityContext.get(), R.xml.preferences, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Each getString falls back to a built-in default when the key is absent. A stored value
        // that is not a valid color makes the parseColor calls below throw
        // IllegalArgumentException.
        config_welcome_message = prefs.getString("config_welcome_message", getString(R.string.welcome_dialog_title));
        config_background_color = prefs.getString("config_background_color", "old");
        config_app_bar_color = prefs.getString("config_app_bar_color", "#3e3c3c");
        config_navigation_bar_color = prefs.getString("config_navigation_bar_color", "#3e3c3c");
        config_primary_font_color = prefs.getString("config_primary_font_color", "#cccaca");
        config_accent_color = prefs.getString("config_accent_color", "#cf1b21");
        config_link_color = prefs.getString("config_link_color", "#f509ab");

        // The completion callback is empty. Banners are only loaded later through startAdBanners,
        // once consent is known.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
            }
        });

//      Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor(config_app_bar_color));
        setSupportActionBar(toolbar);

//        Get the items in the across the top of the main display;
        viewPager = findViewById(R.id.view_pager);
        pagerAdapter = new FixedTabsPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side of the current one in memory. With pages 0 to 2 used
        // here, switching tabs does not destroy any of them.
        viewPager.setOffscreenPageLimit(2);
        viewPagerID = viewPager.getId();

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setTabTextColors(Color.WHITE, Color.parseColor(config_accent_color));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(config_accent_color));
        tabLayout.setBackgroundColor(Color.parseColor(config_navigation_bar_color));

//      This is the menu that slides out from the side when the menu icon is pressed.
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list makes the drawer icons show their own colors instead of a uniform tint.
        navigationView.setItemIconTintList(null);
        header = navigationView.getHeaderView(0);

//      Read the selected mode and the first-run / start-of-session flags.
        int selectedMode = Integer.parseInt(prefs.getString("select_mode", "1"));
        boolean firstRun = prefs.getBoolean("first_run", true);
        boolean startOfSession = prefs.getBoolean("start_of_session", true);

//      Intialize the library for two-stage feedback and rating.
        initializeTwoStageFeedback();

        mTaskFragment = (TaskFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_TASK_FRAGMENT);

        // Only a newly created fragment gets passData. A fragment found by tag after recreation
        // keeps whatever it already holds.
        if (mTaskFragment == null) {
            mTaskFragment = new TaskFragment();
            mTaskFragment.passData(this, prefs, selectedMode);

            getSupportFragmentManager().beginTransaction()
                    .add(mTaskFragment, TAG_TASK_FRAGMENT).commit();

        }

//        Load the background settings.
        backgroundType = Integer.parseInt(prefs.getString("background_type", "1"));
        backgroundColor1 = prefs.getInt("background_1", Color.parseColor("#cc3533"));
        backgroundColor2 = prefs.getInt("background_2", Color.parseColor("#6c1515"));
        gradientDirection =Integer.parseInt(prefs.getString("gradient_direction", "3"));

//        Set up billing, which determines premiumMode.
        appBilling = new AppBilling2(this);
        appBilling.onCreate();

//        Display a welcome dialog on the first run; otherwise show a welcome toast at the start of a session.
        if (firstRun) {
            // The flag is cleared before the dialog shows, so the dialog appears on the first run
            // only, whichever button is used.
            prefs.edit().putBoolean("first_run", false).apply();

            // Not cancelable, so the user must pick either the tutorial or the negative button to
            // close it.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.welcome_dialog_title)
                    .setIcon(R.drawable.dialog_icon)
                    .setMessage(R.string.welcome_dialog_body)
                    .setPositiveButton(R.string.tutorial, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Open the tutorial activity;
                            Intent tutorialIntent = new Intent(HomeScreen.this, TutorialActivity.class);
                            startActivity(tutorialIntent);
                            dialog.dismiss();
                        }

                    })
                    .setNegativeButton(R.string.welcome_dialog_negative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();

        } else if (startOfSession) {
            if (Locale.getDefault().getLanguage().equals("en") ) {
                String.valueOf(R.string.welcome_dialog_title).equals(config_welcome_message);
            }

            // On later runs the welcome text from preferences is shown as a toast. The
            // "start_of_session" flag is then cleared so that it shows only once until the flag is
            // set true again.
            Toast.makeText(HomeScreen.this, config_welcome_message, Toast.LENGTH_LONG).show();
            prefs.edit().putBoolean("start_of_session", false).apply();
        }

    }

    @Override
    public void onDestroy() {

        // Each teardown step catches Error only, logs it and still nulls the field, so one failing
        // step does not stop the rest of onDestroy.
        if (appBilling != null) {
            try {
                appBilling.onDestroy();
            } catch (Error e) {
                Log.w("HomeScreen(521)", "AppBilling onDestroy() failed");
            }
            appBilling = null;
        }

        if (twoStageRate != null) {
            try {
                twoStageRate.destroy();
            } catch (Error e) {
                Log.w("HomeScreen(529)", "twoStageRate destroy() failed");
            }
            twoStageRate = null;
        }

        // The static user is cleared because it outlives the activity. The listener and reference
        // fields are dropped so that onPause and onResume of a new instance start fresh.
        user = null;
        userDataChangeListener = null;
        mUsersReference = null;

        // During a configuration change the task fragment is kept for the recreated activity. It
        // is removed only when the activity is really finishing.
        if (isFinishing()) {
            if (mTaskFragment != null) {
                try {
                    destroyTaskFragment();
                } catch (Error e) {
                    Log.w("HomeScreen(550)", "destroyTaskFragment() failed");
                }
                mTaskFragment = null;
            }
        }

        // drawer and toggle are assigned in onPostCreate, so this relies on onPostCreate having
        // run for this instance.
        drawer.removeDrawerListener(toggle);
        drawer = null;
        navigationView.setNavigationItemSelectedListener(null);
        navigationView = null;
        tabLayout.setupWithViewPager(null);
        tabLayout = null;

        viewPager.setAdapter(null);
        viewPager = null;

        super.onDestroy();
    }


//    ON START METHODS---------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        // Counts each start toward the rate prompt's conditions. Errors are swallowed so the
        // counting never blocks the screen from starting.
        try {
            if (twoStageRate != null) {
                twoStageRate.incrementEvent();
            }
        } catch (Error e) { }

        if (header != null) {
            // Type 1 uses the network image when config_background_color is "old" and the app bar
            // color otherwise. Type 2 builds a gradient from the static colors and direction. Any
            // other type leaves the header as it is.
            if (backgroundType == 1) {
                try {
                    if (config_background_color.equals("old")) {
                        header.setBackground(AppCompatResources.getDrawable(this, R.drawable.neural_network_background));
                    } else {
                        header.setBackgroundColor(Color.parseColor(config_app_bar_color));
                    }
                } catch (Error e) {

                }
            } else if (backgroundType == 2) {
                header.setBackground(getGradient(HomeScreen.gradientDirection, HomeScreen.backgroundColor1, HomeScreen.backgroundColor2));
            }
            backgroundTypeChangedHomeScreen = false;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //    ON RESUME METHODS --------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();

        // Skipped on the first resume after creation. Setup then comes through
        // premiumCheckFinished and removeAds, and later resumes restore what onPause detached.
        if (notFirst) {

            // Restores the feedback listener that onPause removed. It stays null when
            // initializeTwoStageFeedback found tracking stopped.
            if (feedbackListener != null) {
                if (twoStageRate != null) {
                    twoStageRate.setFeedbackWithRatingReceivedListener(feedbackListener);
                }
            }

            if (premiumMode) {

                // Creates the auth objects if sign-in was never set up, for example when premium
                // became known only after an earlier resume.
                if (!signInInitialized) {
                    if (mFirebaseAuth == null || mAuthStateListener == null) {
                        initiateSignIn();
                    }
                }

                if (!uiUpdatedPremium) {
                    updateUI();
                }

                // mFirebaseAuth and mAuthStateListener are set by this point, because either
                // signInInitialized was already true or initiateSignIn has just run.
                if (!authListenerAdded) {
                    mFirebaseAuth.addAuthStateListener(mAuthStateListener);
                    authListenerAdded = true;
                }

                // The data listener needs the uid, so it is re-attached only when a user is known.
                // Otherwise the auth listener attaches it on sign-in.
                if (!userDataListenerAdded) {
                    if (user != null) {
                        if (mUsersReference != null) {
                            if (userDataChangeListener != null) {
                                mUsersReference.child(user.getUid()).addValueEventListener(userDataChangeListener);
                                userDataListenerAdded = true;
                            }
                        }
                    }
                }

            }

        }
        notFirst = true;
    }

    // ON PAUSE; just make sure everything unnecessary is removed.
    @Override
    public void onPause() {
        super.onPause();


        // Detaches every listener while the screen is hidden. Clearing the flags here is what lets
        // onResume attach the listeners again.
        if (twoStageRate != null) {
            twoStageRate.removeFeedbackWithRatingReceivedListener();
        }

        if (premiumMode) {

            if (mFirebaseAuth != null) {
                if (mAuthStateListener != null) {
                    mFirebaseAuth.removeAuthStateListener(mAuthStateListener);
                    authListenerAdded = false;
                }
            }

            if (user != null) {
                if (mUsersReference != null) {
                    if (userDataChangeListener != null) {
                        // The flag is cleared before removal. The matching add in onResume only
                        // runs when user, reference and listener are all non-null, the same
                        // conditions checked here.
                        userDataListenerAdded = false;
                        mUsersReference.child(user.getUid()).removeEventListener(userDataChangeListener);
                    }
                }
            }
        }

    }

    // ON ACTIVITY RESULT
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving the sign-in screen with RESULT_CANCELED closes this activity. Any other result
        // is left to the auth state listener.
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_CANCELED) {
                // Sign in was canceled by the user, finish the activity
                finish();
            }
        }
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
//        Activate the menu button that slides out the menu from the side;
        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Makes the toolbar's menu icon match the drawer's current open or closed state.
        toggle.syncState();
        drawer.addDrawerListener(toggle);

        navigationView.setNavigationItemSelectedListener(this);

        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then steps from page 2 to 1 and from 1 to 0. On page 0
        // it opens the device home screen instead of finishing, so this activity stays alive in
        // the background.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            if (viewPager.getCurrentItem() == 1) {

                viewPager.setCurrentItem(0);

            } else if (viewPager.getCurrentItem() == 2) {

                viewPager.setCurrentItem(1);

            } else {

                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);

            }

        }
    }

    /**
     * Creates the auth instance, the users reference and both listeners but attaches none of them.
     * The callers attach them, and only once each.
     */
    private void initiateSignIn() {
        mFirebaseAuth = FirebaseAuth.getInstance();
        // Initialize Database
        mUsersReference = FirebaseDatabase.getInstance().getReference().child("users");

//         ValueEventListener that is added to the mUsersReference Database reference when a user is signed in
         // ALSO ADDED IN onResume() method;
        userDataChangeListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // An existing record is read into a User. A missing record means a first
                // registration: a new User built from the account name and email is written under
                // the uid, and the registration screen is opened.
                if (dataSnapshot.getValue() != null) {
                    if (userData != null) {
                        userData.clearMemory();
                    }

                    userData = dataSnapshot.getValue(User.class);
                } else {

                    if (userData != null) {
                        userData.clearMemory();
                    }

                    userData = new User(user.getDisplayName(), user.getEmail());
                    mUsersReference.child(user.getUid()).setValue(userData);
                    firstRegistration = true;

                    // The registration screen is started through runOnUiThread so the start
                    // happens on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Intent toUserRegistration = new Intent(HomeScreen.this, RegisterUser.class);
                            startActivity(toUserRegistration);

                        }
                    });

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };



//         AuthStateListener added in onResume method
        mAuthStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // The static user is refreshed on every auth change, so it is null whenever nobody
                // is signed in.
                user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in

                    if (!isRecordsFragUpdated(HomeScreen.this)) {
                        if (pagerAdapter != null) {
                            pagerAdapter.removePage(2);
                            pagerAdapter.notifyDataSetChanged();
                        }
                        setRecordsFragUpdated(HomeScreen.this, true);
                    }

                    userSignedIn = true;

                    // Applies the premium UI on the first sign-in callback of a premium session.
                    // previouslyPremium keeps it from running again.
                    if (!previouslyPremium && !uiUpdatedPremium) {
                        refreshUI(HomeScreen.this);
                        previouslyPremium = true;
                    }

                    if (weakActivityContext.get() != null) {
                        if (isFirstSignIn(HomeScreen.this)) {
                            Toast.makeText(weakActivityContext.get(), getString(R.string.welcome_message_1) + " " + user.getDisplayName() + getString(R.string.welcome_message_2), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Set to false after the first signed-in callback, so the welcome toast and
                    // the one-argument smart-lock setting apply only once per activity instance.
                    setFirstSignIn(HomeScreen.this, false);

                    // The flag is set before adding the listener. The reference is rebuilt if
                    // onDestroy or another path left it null, so the add below always has a
                    // target.
                    if (!isUserDataListenerAdded(HomeScreen.this)) {
                        HomeScreen.setUserDataListenerAdded(HomeScreen.this, true);
                        if (getUsersReference(HomeScreen.this) == null) {
                            HomeScreen.setUsersReference(HomeScreen.this, FirebaseDatabase.getInstance().getReference().child("users"));
                        }
                        getUsersReference(HomeScreen.this).child(user.getUid()).addValueEventListener(getUserDataChangeListener(HomeScreen.this));
                    }

                } else {
                    // User is signed out
                    userSignedIn = false;
                    // With nobody signed in, this launches the FirebaseUI sign-in screen with
                    // email and Google providers. Both branches are the same except for the
                    // smart-lock setting, which is the one-argument form on the first sign-in and
                    // the two-argument form with false then true afterwards.
                    if (isFirstSignIn(HomeScreen.this)) {
                        startActivityForResult(
                                AuthUI.getInstance()
                                        .createSignInIntentBuilder()
                                        .setAvailableProviders(Arrays.asList(
                                                new AuthUI.IdpConfig.EmailBuilder().build(),
                                                new AuthUI.IdpConfig.GoogleBuilder().build()))
                                        .setTheme(R.style.LoginTheme)
                                        .setLogo(R.drawable.mni_brain150_trans)
                                        .setIsSmartLockEnabled(true)
                                        .build(),
                                RC_SIGN_IN);
                    } else {
                        startActivityForResult(
                                AuthUI.getInstance()
                                        .createSignInIntentBuilder()
                                        .setAvailableProviders(Arrays.asList(
                                                new AuthUI.IdpConfig.EmailBuilder().build(),
                                                new AuthUI.IdpConfig.GoogleBuilder().build()))
                                        .setTheme(R.style.LoginTheme)
                                        .setLogo(R.drawable.mni_brain150_trans)
                                        .setIsSmartLockEnabled(false, true)
                                        .build(),
                                RC_SIGN_IN);
                    }

                }

            }
        };

        signInInitialized = true;
    }

    /**
     * In premium mode this sets up sign-in if needed and attaches the auth listener once. Without
     * premium it starts the ad-consent flow, which ends in startAdBanners.
     */
    public void premiumCheckFinished() {
        if (premiumMode) {
            if (!signInInitialized) {
                // initialize signin process
                if (mFirebaseAuth == null || mAuthStateListener == null) {
                    Log.d("AppBilling", "initiateSignin");
                    initiateSignIn();
                    signInInitialized = true;
                }

            }
            if (!authListenerAdded) {
                Log.d("AppBilling", "addAuthStateListener");
                mFirebaseAuth.addAuthStateListener(mAuthStateListener);
                authListenerAdded = true;
            }
        }
        else {
            getConsentStatus();
        }
    }

    /**
     * Always sets premiumMode. The auth listener is attached only when selfChecked is true, nobody
     * is signed in, the auth objects already exist and the listener is not yet attached.
     */
    public void removeAds(boolean selfChecked) {
        premiumMode = true;
        if (selfChecked) {
            Log.d("AppBilling", "HomeScreen.removeAds()");
            if (!userSignedIn) {
                if (mFirebaseAuth != null) {
                    if (mAuthStateListener != null) {
                        if (!authListenerAdded) {
                            Log.d("AppBilling", "mFirebaseAuth.addAuthStateListener");
                            authListenerAdded = true;
                            mFirebaseAuth.addAuthStateListener(mAuthStateListener);
                        }
                    }
                }
            }
        }


    }

    public static void refreshUI(HomeScreen homeScreen) {
        homeScreen.updateUI();
    }

    /**
     * Only acts in premium mode. It attaches the auth listener if needed, removes the ad views
     * from pages 0 and 1, shows the profile and sign-out items, and turns the remove-ads item into
     * a donate item. uiUpdatedPremium then stops onResume from calling it again.
     */
    private void updateUI() {
        if (premiumMode) {

            if (!userSignedIn) {
                previouslyPremium = true;

                if (!authListenerAdded) {
                    if (mFirebaseAuth != null) {
                        if (mAuthStateListener != null) {
                            authListenerAdded = true;
                            mFirebaseAuth.addAuthStateListener(mAuthStateListener);
                        }
                    }
                }

            }

            // viewPager is nulled in onDestroy, so it is looked up again. The pager adapter is
            // used only when the view is present.
            if (viewPager == null) {
                viewPager = (ViewPager) findViewById(R.id.view_pager);
            }
            if (viewPager != null) {
                HomeFragment homeFragment = (HomeFragment) pagerAdapter.getItem(0);

                if (homeFragment != null) {
                    homeFragment.removeHomeAdViews();
                }
                ProgressFragment progressFragment = (ProgressFragment) pagerAdapter.getItem(1);
                if (progressFragment != null) {
                    progressFragment.removeProgressAdViews();
                }
            }

            Menu menuNav = navigationView.getMenu();
            MenuItem itemUp = menuNav.findItem(R.id.nav_update_profile);
            itemUp.setVisible(true);
            MenuItem itemSO = menuNav.findItem(R.id.nav_sign_out_menu);
            itemSO.setVisible(true);
            MenuItem itemRA = menuNav.findItem(R.id.nav_remove_ads);
            itemRA.setTitle(R.string.drawer_donate);
            itemRA.setIcon(R.drawable.ic_donate);
            uiUpdatedPremium = true;
        }
    }

    /**
     * The View parameter lets this be used as a click handler, and it opens the same dialog as the
     * private overload below. Both pass appBilling so the dialog can start a purchase, and both
     * use the framework fragment manager rather than the support one.
     */
    public void upgradeButton(View v) {
        RemoveAdsFragment removeAdsFragment = RemoveAdsFragment.newInstance();
        removeAdsFragment.passAppBilling(appBilling);
        removeAdsFragment.show(getFragmentManager(), "dialog");
        removeAdsFragment.setCancelable(true);
    }

    private void upgradeButton() {
        RemoveAdsFragment removeAdsFragment = RemoveAdsFragment.newInstance();
        removeAdsFragment.passAppBilling(appBilling);
        removeAdsFragment.show(getFragmentManager(), "dialog");
        removeAdsFragment.setCancelable(true);
    }



    //    Handling a sign-out state;
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
//         Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_settings) {
            Intent settingsIntent = new Intent(HomeScreen.this, SettingsActivity.class);
            startActivity(settingsIntent);
        } else if (id == R.id.nav_about) {
            Intent aboutIntent = new Intent(HomeScreen.this, AboutActivity.class);
            startActivity(aboutIntent);
        } else if (id == R.id.nav_tutorial) {
            Intent tutorialIntent = new Intent(HomeScreen.this, TutorialActivity.class);
            startActivity(tutorialIntent);
        } else if (id == R.id.nav_practice) {
            Intent practiceIntent = new Intent(HomeScreen.this, PracticeActivity.class);
            startActivity(practiceIntent);
        } else if (id == R.id.nav_video_tutorial) {
            // Tries the video app's own URI first. If no app can handle it,
            // ActivityNotFoundException switches to the web page.
            Intent intentVideo = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:EXAMPLE0001"));
            try {
                startActivity(intentVideo);
            } catch (ActivityNotFoundException ex) {
                intentVideo = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=EXAMPLE0001"));
                startActivity(intentVideo);
            }
        } else if (id == R.id.nav_share) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_header));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body));
            shareIntent = Intent.createChooser(shareIntent, "Share via");
            startActivity(shareIntent);

        } else if (id == R.id.nav_facebook) {
            // getPackageInfo throws when the social app is not installed. The broad catch then
            // opens the web page instead, and it also covers the app intent failing.
            try {
                getPackageManager()
                        .getPackageInfo("com.facebook.katana", 0);
                String facebookUrl1 = "fb://page/100000000000001";
                Intent fbForward = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(facebookUrl1));
                startActivity(fbForward);
            } catch (Exception e) {
                String facebookUrl2 = "https://www.facebook.com/example-page-100000000000001/";
                Intent fbForward = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(facebookUrl2));
                startActivity(fbForward);
            }
        } else if (id == R.id.nav_rate) {
            // The store app URI is tried first, with the store web page as the fallback when no
            // app handles the market scheme.
            final String appPackageName = this.getPackageName(); // getPackageName() from Context or Activity object
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else if (id ==R.id.nav_leader_board) {
            // The page at index 2 holds the leader board.
            viewPager.setCurrentItem(2);
        } else if (id == R.id.nav_remove_ads) {
            upgradeButton();
        } else if (id == R.id.nav_privacy_policy) {
            Intent privacyIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.app.example/privacy.html"));
            startActivity(privacyIntent);
        } else if (id == R.id.nav_update_profile) {
            firstRegistration = false;
            Intent registrationIntent = new Intent(HomeScreen.this, RegisterUser.class);
            startActivity(registrationIntent);
        } else if (id == R.id.nav_sign_out_menu) {

            // On sign-out the user data listener and the records page listeners are detached
            // before signing out, so they stop receiving data. Sign-out is asynchronous and its
            // completion callback does nothing, while the toast and the null user are applied at
            // once.
            if (userSignedIn) {

                if (user != null) {
                    // User is signed in
                    mUsersReference.child(user.getUid())
                            .removeEventListener(userDataChangeListener);
                    userDataListenerAdded = false;
                }

//                Detach the leader board listeners
                if (viewPager == null) {
                    viewPager = findViewById(R.id.view_pager);
                }
                if (viewPager != null) {
                    RecordsFragment recordsFragment = (RecordsFragment) pagerAdapter.getItem(2);
                    if (recordsFragment != null) {
                        recordsFragment.detachListeners();
                    }
                }

                userSignedIn = false;


                AuthUI.getInstance()
                        .signOut(this)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            public void onComplete(@NonNull Task<Void> task) {
                            }
                        });


                // The reference is rebuilt from the application context if it is null, so the
                // toast always has a context.
                if (weakActivityContext == null) {
                    weakActivityContext = new WeakReference<>(getApplicationContext());
                }
                Toast.makeText(weakActivityContext.get(), getString(R.string.signed_out), Toast.LENGTH_SHORT).show();
                user = null;


            } else {

                if (weakActivityContext == null) {
                    weakActivityContext = new WeakReference<>(getApplicationContext());
                }
                Toast.makeText(weakActivityContext.get(), getString(R.string.not_signed_in), Toast.LENGTH_SHORT).show();

            }
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //    IS IT A NEW DAY? BY DEFINITION, A NEW DAY STARTS AT 4:00 am;
    public static boolean isNewDay(String dateStringCurrent, String dateStringPrevious) {
        // Both strings must be at least 16 characters long. Characters 0-1 are parsed as the hour,
        // characters 6-15 are compared as the date, and the previous date is also parsed as
        // numbers. A shorter string throws StringIndexOutOfBoundsException, and non-digits in those
        // places throw NumberFormatException.
        boolean result = false;

        // A missing date on either side counts as the same training day.
        if (dateStringPrevious == null || dateStringCurrent == null) {
            return result;
        }

        // Same calendar date with both hours at 4 or later, for example previous 06:00 and current
        // 20:00 on 10.03, is the same training day and gives false.
        if (dateStringCurrent.substring(6,16).equals(dateStringPrevious.substring(6,16))
                && Integer.parseInt(dateStringPrevious.substring(0,2)) >= 4
                && Integer.parseInt(dateStringCurrent.substring(0,2)) >= 4) {
            result = false;
        } else if (dateStringCurrent.substring(6,16).equals(dateStringPrevious.substring(6,16))
                && Integer.parseInt(dateStringPrevious.substring(0,2)) < 4
                && Integer.parseInt(dateStringCurrent.substring(0,2)) < 4) {
            // Same calendar date with both hours before 4:00, for example previous 01:00 and
            // current 03:00, is also the same training day and gives false.
            result = false;
        } else if (dateStringCurrent.substring(6,16).equals(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new GregorianCalendar(
                        Integer.parseInt(dateStringPrevious.substring(12,16)), Integer.parseInt(dateStringPrevious.substring(9,11)) - 1,
                        Integer.parseInt(dateStringPrevious.substring(6,8)) + 1).getTime()))
                && Integer.parseInt(dateStringPrevious.substring(0,2)) >= 4
                && Integer.parseInt(dateStringCurrent.substring(0,2)) < 4) {
            // The current date is the calendar day after the previous one (the calendar carries
            // the day over month and year ends), the previous time is at or after 4:00 and the
            // current one before it, so both fall in the previous date's training day. For
            // example, previous 22:00 on 31.03 and current 02:00 on 01.04 gives false.
            result = false;
        } else if (dateStringCurrent.substring(6,16).equals(dateStringPrevious.substring(6,16))
                && Integer.parseInt(dateStringPrevious.substring(0,2)) < 4
                && Integer.parseInt(dateStringCurrent.substring(0,2)) >= 4) {
            // Same calendar date where the previous hour is before 4:00 and the current hour is at
            // or after it, for example previous 03:00 and current 05:00 on 10.03, crosses the 4:00
            // boundary and gives true.
            result = true;
        } else {
            // Any other pair counts as a new day. For example, previous 22:00 on 10.03 and current
            // 09:00 on 11.03 gives true, and so does any gap of two or more dates.
            result = true;
        }

        return result;
    }

    @Override
    public void continueClick(int option) {

        // Passing null as the selection deletes every row of the chosen table. Option 1 clears the
        // standard records, option 2 the fast records, and any other value does nothing.
        switch (option) {
            case 1: weakActivityContext.get().getContentResolver().delete(
                    UserDataContract.StandardEntry.CONTENT_URI,
                    null, null);

                break;

            case 2: weakActivityContext.get().getContentResolver().delete(
                    UserDataContract.FastEntry.CONTENT_URI,
                    null, null);
                break;

            default:
                break;
        }

    }

    public void destroyTaskFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // commitAllowingStateLoss is used because this runs from onDestroy, after the state may
        // already be saved, when a plain commit would throw.
        ft.remove(mTaskFragment).commitAllowingStateLoss();
    }

    @RequiresApi(api = 21)
    public void startTrial(View v) {
        // Bounces the pressed view and the play image over 500 ms with MyBounceInterpolator.
        // RunActivity starts only in onAnimationEnd, so the training screen opens after the bounce
        // finishes.
        Animation bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);

        double amplitude = 0.2;
        double frequency = 8.0;

        MyBounceInterpolator interpolator = new MyBounceInterpolator(amplitude, frequency);
        bounceAnimation.setDuration(500);
        bounceAnimation.setInterpolator(interpolator);
        bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Intent launchScreen = new Intent(HomeScreen.this, RunActivity.class);
                startActivity(launchScreen);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        ImageView image = findViewById(R.id.play_button_1);
        image.startAnimation(bounceAnimation);

        v.startAnimation(bounceAnimation);
    }

    /**
     * The gradient runs from color1 to color2 with square corners. The orientation comes from
     * getOrientation, which returns null for any direction outside 1 to 4, and that null is passed
     * straight to the constructor.
     */
    public static GradientDrawable getGradient(int direction, int color1, int color2) {
        // Pick the gradient colors;
        int[] colorsArray = { color1, color2 };

        // Set the orientation of the gradient;
        GradientDrawable.Orientation orientation = getOrientation(direction);

        GradientDrawable mDrawable = new GradientDrawable(orientation, colorsArray);

        // Return the Gradient Background;
        float radius = 0;

        mDrawable.setCornerRadius(radius);

        return mDrawable;
    }

    public static GradientDrawable.Orientation getOrientation(int direction) {
        // 1 is left to right, 2 is top to bottom, 3 is top-left to bottom-right (the preference
        // default), and 4 is bottom-left to top-right.
        switch (direction) {
            case 1: return GradientDrawable.Orientation.LEFT_RIGHT;
            case 2: return GradientDrawable.Orientation.TOP_BOTTOM;
            case 3: return GradientDrawable.Orientation.TL_BR;
            case 4: return GradientDrawable.Orientation.BL_TR;
            default: return null;
        }
    }



    //    ---------------------<<<<<< FEEDBACK FROM USER >>>>>>-------------------------
    private void initializeTwoStageFeedback() {
        // When the library reports that tracking has stopped, it is destroyed and nulled.
        // feedbackListener then stays null, so onResume and onStart skip it.
        twoStageRate = new TwoStageRate(this);

        if (twoStageRate.hasStoppedTracking()) {
            // If stopped, free up resources;
            twoStageRate.destroy();
            twoStageRate = null;

            return;
        }

        // Feedback with a rating is turned into an email body with the device API level and
        // locale, then passed to sendFeedback.
        feedbackListener = new FeedbackWithRatingReceivedListener() {
            @SuppressWarnings("StringBuilderReplaceableByString")
            @Override
            public void onFeedbackReceived(float rating, String feedback) {
                String apiLevel = "";
                String phoneLocale = "";
                StringBuilder sb = new StringBuilder();
                try {
                    // If reading the locale or API level throws an Error, the empty strings remain
                    // and the body is still sent.
                    phoneLocale = getResources().getConfiguration().locale.toString();
                    // apiLevel holds the SDK level, so the body starts like "API: 30;  Locale:
                    // en_US" and is followed by the rating and the feedback text.
                    apiLevel = Integer.toString(Build.VERSION.SDK_INT);
                } catch (Error e) {}


                sb.append("API: " + apiLevel + ";  Locale: " + phoneLocale);
                sb.append("\n\n Rating:  " + rating + "\n\nFeedback:  \n" + feedback);
                sendFeedback(sb.toString());
            }
        };

        // All prompt and dialog texts are set before showIfMeetsConditions, so any prompt it shows
        // already uses the localized strings.
        twoStageRate.setFeedbackWithRatingReceivedListener(feedbackListener);
        twoStageRate.setRatePromptTitle(getResources().getString(R.string.rating_string));
        twoStageRate.setRatePromptLaterText(getResources().getString(R.string.later));
        twoStageRate.setRatePromptNeverText(getResources().getString(R.string.never));

//        Texts of the dialog asking the user to rate the app on Google Play;
        twoStageRate.setConfirmRateDialogTitle(getResources().getString(R.string.play_store_rating_title));
        twoStageRate.setConfirmRateDialogDescription(getResources().getString(R.string.play_store_rating_description));
        twoStageRate.setConfirmRateDialogPositiveText(getResources().getString(R.string.play_store_rating_positive));
        twoStageRate.setConfirmRateDialogNegativeText(getResources().getString(R.string.play_store_rating_negative));

//        Texts of the dialog that lets the user provide feedback;
        twoStageRate.setFeedbackDialogTitle(getResources().getString(R.string.feedback_rating_title));
        twoStageRate.setFeedbackDialogDescription(getResources().getString(R.string.feedback_rating_description));
        twoStageRate.setFeedbackDialogPositiveText(getResources().getString(R.string.feedback_rating_positive));
        twoStageRate.setFeedbackDialogNegativeText(getResources().getString(R.string.feedback_rating_negative));


        twoStageRate.showIfMeetsConditions();
    }

    private void sendFeedback(String body) {
        // The type is set twice. The later "message/rfc822" replaces "text/plain", so the chooser
        // lists apps that accept that type.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { developerEmail });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectLine);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        emailIntent.setType("message/rfc822");

        // When no app can take the intent, a toast is shown instead of a crash.
        try {
            startActivity(Intent.createChooser(emailIntent,
                    "Send feedback email using..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "No email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void getConsentStatus() {
        String[] publisherIds = {"pub-0000000000000000"};
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                // In the EEA, or when the location is unknown, the stored consent decides.
                // PERSONALIZED and NON_PERSONALIZED set admobType and the analytics property,
                // store the status and start banners. UNKNOWN shows the consent form and returns,
                // so banners start only when that form closes.
                if (ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown()) {
                    switch (consentStatus) {
                        case PERSONALIZED:
                            // User prefers personalized.
                            Log.w("PersonalizedAds", "status obtained: personalized");

                            admobType = "personalized";
                            getFirebaseAnalytics(HomeScreen.this).setUserProperty("allow_personalized_ads", "true");
                            break;

                        case NON_PERSONALIZED:
                            // User prefers non-personalized.
                            Log.w("PersonalizedAds", "status obtained: non-personalized");

                            admobType = "non-personalized";
                            getFirebaseAnalytics(HomeScreen.this).setUserProperty("allow_personalized_ads", "false");
                            break;

                        case UNKNOWN:
                            Log.w("PersonalizedAds", "status unknown: show consent form");

                            displayConsentFormOn(HomeScreen.this);
                            return;

                        // Any other status returns without storing the status or starting banners.
                        default:
                            return;
                    }

                    ConsentInformation.getInstance(HomeScreen.this).setConsentStatus(consentStatus);

                } else {
                    // Outside the EEA: personalized
                    admobType = "personalized";
                    getFirebaseAnalytics(HomeScreen.this).setUserProperty("allow_personalized_ads", "true");
                }

                startAdBannersOn(HomeScreen.this);

            }

            // When the update fails, nothing is set, so no banners are started from this path.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    /**
     * A malformed privacy URL leaves privacyUrl null, and that null is passed to the form builder.
     */
    private void displayConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(getString(R.string.privacy_policy_url));
        } catch (MalformedURLException e) {
        }
        // The form is shown only after it finishes loading. On close, admobType and the analytics
        // property follow the choice, where anything but PERSONALIZED counts as non-personalized,
        // banners start, and the status is stored.
        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.

                        if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                            admobType = "personalized";
                            getFirebaseAnalytics(HomeScreen.this).setUserProperty("allow_personalized_ads", "true");
                        } else {
                            admobType = "non-personalized";
                            getFirebaseAnalytics(HomeScreen.this).setUserProperty("allow_personalized_ads", "false");
                        }

                        startAdBannersOn(HomeScreen.this);
                        ConsentInformation.getInstance(HomeScreen.this).setConsentStatus(consentStatus);

                        // The form's ad-free choice opens the same upgrade dialog as the drawer's
                        // remove-ads item.
                        if(userPrefersAdFree) {
                            // User prefers to use a paid version of the app.
                            showUpgradeButton(HomeScreen.this);
                        }
                    }
                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Log.w("PersonalizedAds", "Error loading consent form: " + errorDescription );
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        // Loading is asynchronous, and onConsentFormLoaded is what actually shows the form.
        consentForm.load();
    }

    /**
     * These static helpers take the activity explicitly and read or write its private fields,
     * which is how the anonymous listeners above reach it. Each setter returns the value it
     * stored.
     */
    public static boolean setUserSignedIn(HomeScreen homeScreen, boolean value) {
        homeScreen.userSignedIn = value;
        return value;
    }

    public static FixedTabsPagerAdapter getPagerAdapter(HomeScreen homeScreen) {
        return homeScreen.pagerAdapter;
    }

    public static boolean setRecordsFragUpdated(HomeScreen homeScreen, boolean value) {
        homeScreen.recordsFragUpdated = value;
        return value;
    }

    public static boolean isRecordsFragUpdated(HomeScreen homeScreen) {
        return homeScreen.recordsFragUpdated;
    }

    public static DatabaseReference setUsersReference(HomeScreen homeScreen, DatabaseReference value) {
        homeScreen.mUsersReference = value;
        return value;
    }

    /**
     * Each On helper forwards to the matching private method of the given activity.
     */
    public static void showUpgradeButton(HomeScreen v) {
        v.upgradeButton();
    }

    public static void displayConsentFormOn(HomeScreen homeScreen) {
        homeScreen.displayConsentForm();
    }

    public static void startAdBannersOn(HomeScreen homeScreen) {
        homeScreen.startAdBanners();
    }

    public static ValueEventListener getUserDataChangeListener(HomeScreen homeScreen) {
        return homeScreen.userDataChangeListener;
    }

    public static boolean setUserDataListenerAdded(HomeScreen homeScreen, boolean value) {
        homeScreen.userDataListenerAdded = value;
        return value;
    }

    public static boolean isUserDataListenerAdded(HomeScreen homeScreen) {
        return homeScreen.userDataListenerAdded;
    }

    /**
     * Returns the raw WeakReference, whose target is the application context set in onCreate or on
     * sign-out.
     */
    public static WeakReference getWeakActivityContext(HomeScreen homeScreen) {
        return homeScreen.weakActivityContext;
    }

    public static boolean isUiUpdatedPremium(HomeScreen homeScreen) {
        return homeScreen.uiUpdatedPremium;
    }

    public static boolean setPreviouslyPremium(HomeScreen homeScreen, boolean value) {
        homeScreen.previouslyPremium = value;
        return value;
    }

    public static boolean isPreviouslyPremium(HomeScreen homeScreen) {
        return homeScreen.previouslyPremium;
    }

    public static boolean setFirstSignIn(HomeScreen homeScreen, boolean value) {
        homeScreen.firstSignIn = value;
        return value;
    }

    public static boolean isFirstSignIn(HomeScreen homeScreen) {
        return homeScreen.firstSignIn;
    }

    public static void sendFeedbackOn(HomeScreen homeScreen, String message) {
        homeScreen.sendFeedback(message);
    }

    /**
     * Starts ads in pages 0 and 1 through their initializeAds methods. The view pager is looked up
     * again if onDestroy nulled it, and nothing happens if it is gone.
     */
    private void startAdBanners() {
        if (viewPager == null) {
            viewPager = findViewById(R.id.view_pager);
        }
        if (viewPager != null) {
            HomeFragment homeFragment = (HomeFragment) pagerAdapter.getItem(0);

            if (homeFragment != null) {
                        homeFragment.initializeAds();
            }
            ProgressFragment progressFragment = (ProgressFragment) pagerAdapter.getItem(1);
            if (progressFragment != null) {
                progressFragment.initializeAds();
            }
        }
    }

    public static DatabaseReference getUsersReference(HomeScreen homeScreen) {
        return homeScreen.mUsersReference;
    }

    public static FirebaseAnalytics getFirebaseAnalytics(HomeScreen homeScreen) {
        return homeScreen.mFirebaseAnalytics;
    }

    public static ConsentForm getConsentForm(HomeScreen homeScreen) {
        return homeScreen.consentForm;
    }


}
