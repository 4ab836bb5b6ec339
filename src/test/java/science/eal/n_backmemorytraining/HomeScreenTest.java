/*
 * Builds HomeScreen with Robolectric and walks through it as a user would: tabs, drawer and back
 * key, the first-run welcome dialog and the once-a-session toast. It also covers free mode with
 * its consent dialog, banners and interstitial, and the tutorial and About screens reached from
 * the drawer. HomeScreen keeps premium mode, billing flags, the ad type and the interstitial in
 * static fields, so reset restores them before each test. Preferences carry first_run, the session
 * flag, consent and colours between starts. Host runs the looper for simulated time and hands over
 * the intents an activity starts.
 */
package science.eal.n_backmemorytraining;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The home screen, free mode (billing, consent, banners, interstitial), the tutorial and About screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private SharedPreferences prefs;

    @Before
    public void reset() {
        // Static fields outlive each activity, so they are reset here; building a new HomeScreen
        // would not reset them.
        HomeScreen.premiumMode = false;
        HomeScreen.purchaseQueryFinished = false;
        Arrays.fill(HomeScreen.whichPurchase, false);
        HomeScreen.admobType = "non-personalized";
        // No interstitial is injected unless a test sets one.
        RunActivity.setInterstitialAd(null);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private HomeScreen home() {
        return homeController().get();
    }

    private ActivityController<HomeScreen> homeController() {
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        // 100 ms lets the work posted during setup run.
        Host.run(100);
        return controller;
    }

    /** Lets ms pass while drawing frames, as a screen does; the drawer slides only while drawn. */
    private static void frames(Activity a, long ms) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // One draw per 20 ms step, so 400 ms is 20 frames.
        for (long t = 0; t < ms; t += 20) {
            Host.run(20);
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    private static boolean select(HomeScreen home, int id) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        return home.onNavigationItemSelected(nav.getMenu().findItem(id));
    }

    private static int banners(Activity a, int id) {
        // Each started banner adds one child to its container.
        return ((ViewGroup) a.findViewById(id)).getChildCount();
    }

    @Test
    public void homeScreen_tabsDrawerWelcomeDialogAndSessionToast() {
        HomeScreen home = home();
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        // Home, Progress and Records, in that order.
        assertEquals(3, tabs.getTabCount());
        assertEquals(home.getString(R.string.fragment_home), tabs.getTabAt(0).getText().toString());
        assertEquals(home.getString(R.string.fragment_progress), tabs.getTabAt(1).getText().toString());
        assertEquals(home.getString(R.string.fragment_records), tabs.getTabAt(2).getText().toString());

        // The toolbar's menu button slides the drawer out.
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation icon is the toolbar's ImageButton child, so clicking every such child
            // reaches it.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        frames(home, 400);
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

        // First run: the welcome dialog, whose Tutorial button opens the tutorial.
        androidx.appcompat.app.AlertDialog welcome = (androidx.appcompat.app.AlertDialog) ShadowDialog.getShownDialogs().get(0);
        // On the first run, with first_run still at its default, the welcome dialog is the first
        // dialog shown.
        assertTrue(welcome.isShowing());
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(20);
        // Its positive button starts TutorialActivity and closes the dialog.
        assertEquals(TutorialActivity.class.getName(), Host.next(home).getComponent().getClassName());
        assertFalse(welcome.isShowing());

        // The next start of a session shows the welcome toast (no config stored: the default) once, and no dialog.
        ShadowToast.reset();
        // A second HomeScreen counts as a new session start.
        home();
        assertEquals(home.getString(R.string.welcome_dialog_title), ShadowToast.getTextOfLatestToast());
        // The toast clears start_of_session, which is why the third start below shows none.
        assertFalse(prefs.getBoolean("start_of_session", true));
        // Only appcompat dialogs are counted, since the welcome dialog is one; across both starts
        // there is still just the first.
        int welcomes = 0;
        for (Object d : ShadowDialog.getShownDialogs()) {
            if (d instanceof androidx.appcompat.app.AlertDialog) welcomes++;
        }
        assertEquals(1, welcomes);
        ShadowToast.reset();
        home();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void back_closesDrawerThenStepsTabsThenGoesToLauncher() {
        HomeScreen home = home();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        ViewPager pager = home.findViewById(R.id.view_pager);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open on the Records tab, the first back only closes the drawer.
        pager.setCurrentItem(2);
        home.onBackPressed();
        frames(home, 400);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(2, pager.getCurrentItem());
        home.onBackPressed();
        // Each later back steps one tab left, until Home.
        assertEquals(1, pager.getCurrentItem());
        home.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        // Stepping tabs starts no activity.
        assertNull(Host.next(home));
        home.onBackPressed();
        Intent launcher = Host.next(home);
        // From the Home tab, back sends the user to the launcher and leaves HomeScreen running.
        assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(home.isFinishing());
    }

    @Test
    public void freeMode_billingUnpaidConsentDialogBannersAndNoInterstitial() {
        // Skipping the welcome dialog makes the consent dialog the latest alert.
        prefs.edit().putBoolean("first_run", false).apply();
        HomeScreen home = home();
        // The billing check has ended unpaid, so free mode holds.
        assertTrue(HomeScreen.purchaseQueryFinished);
        assertFalse(HomeScreen.premiumMode);
        // The banners shown before consent are kept so the test can check that they get replaced.
        View homeBanner = ((ViewGroup) home.findViewById(R.id.adView_banner)).getChildAt(0);
        View progressBanner = ((ViewGroup) home.findViewById(R.id.adView_progress_banner)).getChildAt(0);

        // No stored consent: the consent dialog asks; the choice is kept and the banners start.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        // Item 0 is the personalized choice; it is stored as PERSONALIZED and sets admobType.
        shadowOf(consent).clickOnItem(0);
        assertEquals("personalized", HomeScreen.admobType);
        assertEquals("PERSONALIZED", prefs.getString("consent_status", null));
        assertEquals(1, banners(home, R.id.adView_banner));
        // Consent rebuilds each banner, so the container holds one new view rather than an extra
        // one.
        assertNotSame(homeBanner, ((ViewGroup) home.findViewById(R.id.adView_banner)).getChildAt(0));
        assertEquals(1, banners(home, R.id.adView_progress_banner));
        assertNotSame(progressBanner, ((ViewGroup) home.findViewById(R.id.adView_progress_banner)).getChildAt(0));

        // A run loads an interstitial; the load fails here, so leaving the run shows no ad.
        final boolean[] shown = {false};
        // A fake ad that only records whether show was called.
        RunActivity.setInterstitialAd(new InterstitialAd() {
            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            }

            @Override
            public void show(Activity activity) {
                shown[0] = true;
            }
        });
        home.findViewById(R.id.play_button_2).performClick();
        Host.run(700);
        RunActivity run = Host.follow(home, RunActivity.class);
        Host.run(100);
        // The failed load leaves no stored interstitial.
        assertNull(RunActivity.getInterstitialAd());
        run.onBackPressed();
        assertTrue(run.isFinishing());
        // Leaving the run finishes it without calling show.
        assertFalse(shown[0]);
    }

    @Test
    public void storedConsent_skipsDialogAndStartsBannersWithThatType() {
        prefs.edit().putBoolean("first_run", false).putString("consent_status", "PERSONALIZED").apply();
        ActivityController<HomeScreen> controller = homeController();
        HomeScreen home = controller.get();
        // A stored consent means no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("personalized", HomeScreen.admobType);
        // Back from the background, the home tab still shows one banner.
        assertEquals(1, banners(home, R.id.adView_banner));
        // A full trip through the background must not add a second banner.
        controller.pause().stop().restart().start().resume();
        Host.run(100);
        assertEquals(1, banners(home, R.id.adView_banner));
    }

    @Test
    public void tutorial_fromDrawer_practiceButtonOpensPractice() {
        HomeScreen home = home();
        assertTrue(select(home, R.id.nav_tutorial));
        TutorialActivity tutorial = Host.follow(home, TutorialActivity.class);
        // The first Button found by walking the tutorial's layout is the practice button.
        Button practice = find(tutorial.findViewById(R.id.tutorialLayout), Button.class);
        practice.performClick();
        Host.follow(tutorial, PracticeActivity.class);
    }

    @Test
    public void about_fromDrawer_showsConfigColours() {
        // Config colours are stored as #rrggbb strings.
        prefs.edit().putString("config_primary_font_color", "#112233").putString("config_app_bar_color", "#445566").apply();
        HomeScreen home = home();
        select(home, R.id.nav_about);
        AboutActivity about = Host.follow(home, AboutActivity.class);
        TextView text = about.findViewById(R.id.about_text);
        assertEquals(Color.parseColor("#112233"), text.getCurrentTextColor());
        // The link colour is fixed rather than taken from the config.
        assertEquals(Color.parseColor("#f509ab"), text.getLinkTextColors().getDefaultColor());
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(Color.parseColor("#445566"),
                ((ColorDrawable) about.findViewById(R.id.toolbar_about).getBackground()).getColor());
    }

    /**
     * Searches depth-first, each parent before its children; returns null when nothing in the tree
     * matches.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void isNewDay_startsANewTrainingDayAt4am() {
        // Same date, both after 4:00 or both before: same training day.
        assertFalse(HomeScreen.isNewDay("23:59 14.03.2024", "04:00 14.03.2024"));
        // Two times before 4:00 on the same date stay in one training day.
        assertFalse(HomeScreen.isNewDay("03:59 14.03.2024", "00:10 14.03.2024"));
        // Same date across 4:00: a new day.
        assertTrue(HomeScreen.isNewDay("04:00 14.03.2024", "03:59 14.03.2024"));
        // Next date before 4:00 still belongs to the evening before; from 4:00 it is a new day.
        assertFalse(HomeScreen.isNewDay("03:59 15.03.2024", "22:00 14.03.2024"));
        // A training day runs from 4:00 to 4:00, so 22:00 and 03:59 on the next date share one
        // day, while 4:00 on the next date starts another.
        assertTrue(HomeScreen.isNewDay("04:00 15.03.2024", "22:00 14.03.2024"));
        // Across a month end the next date is still the evening before; a night later, or the same
        // day digits a month on, is a new day.
        assertFalse(HomeScreen.isNewDay("02:00 01.04.2024", "22:00 31.03.2024"));
        // A previous session at 00:30 belongs to the day before its date, so 02:00 the following
        // night is already a new day.
        assertTrue(HomeScreen.isNewDay("02:00 15.03.2024", "00:30 14.03.2024"));
        // Only the next calendar date counts as the evening before; the same day number a month
        // later is a new day.
        assertTrue(HomeScreen.isNewDay("02:00 15.04.2024", "22:00 14.03.2024"));
        // Two dates on, even before 4:00: a new day.
        assertTrue(HomeScreen.isNewDay("01:00 16.03.2024", "22:00 14.03.2024"));
        // No previous session: never a new day.
        assertFalse(HomeScreen.isNewDay("10:00 14.03.2024", null));
    }
}
