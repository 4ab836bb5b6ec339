/*
 * Builds SplashActivity under Robolectric and checks three things: the remote-config values land
 * in the default SharedPreferences, HomeScreen is started after a delay, and that start happens
 * only while the splash is resumed. splash() creates the activity from the package's launch
 * intent. configured() waits until the config keys appear. Each test then advances the main looper
 * with Host.run and reads the next started activity from the shadow.
 */
package science.eal.n_backmemorytraining;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher's splash: remote config (here its defaults) into the preferences, then HomeScreen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static ActivityController<SplashActivity> splash() {
        // Uses the intent the package manager reports for launching the app, so the splash
        // receives what the launcher would send; setup() then takes it through create, start and
        // resume.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        return Robolectric.buildActivity(SplashActivity.class, launch).setup();
    }

    /** Waits for the remote-config callback (its fetch fails here), which stores the config_* values. */
    private static SharedPreferences configured(SplashActivity splash) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(splash);
        // Advances 20 ms at a time for at most 250 rounds, about five seconds of looper time, and
        // stops once the welcome key exists; if the key never appears, this returns anyway and the
        // assertions that follow fail.
        for (int i = 0; i < 250 && !prefs.contains("config_welcome_message"); i++) {
            Host.run(20);
        }
        return prefs;
    }

    @Test
    public void launch_storesConfigDefaultsAndOpensHomeAfter250ms() {
        SplashActivity splash = splash().get();
        SharedPreferences prefs = configured(splash);
        // 200 ms after the config is stored, nothing has started yet; the further 60 ms below
        // takes the wait past 250 ms, and only then is HomeScreen expected.
        Host.run(200);
        assertNull(Host.next(splash));
        assertEquals("Welcome back! Ready to train?", prefs.getString("config_welcome_message", null));
        assertEquals("old", prefs.getString("config_background_color", null));
        assertEquals("#3e3c3c", prefs.getString("config_app_bar_color", null));
        assertEquals("#3e3c3c", prefs.getString("config_navigation_bar_color", null));
        assertEquals("#cccaca", prefs.getString("config_primary_font_color", null));
        assertEquals("#cf1b21", prefs.getString("config_accent_color", null));
        assertEquals("#f509ab", prefs.getString("config_link_color", null));

        Host.run(60);
        Host.follow(splash, HomeScreen.class);
        assertTrue(splash.isFinishing());
        // The same welcome text reaches HomeScreen's static field, not only the preferences.
        assertEquals("Welcome back! Ready to train?", HomeScreen.config_welcome_message);
    }

    @Test
    public void leavingTheSplashFirst_cancelsTheLaunch() {
        ActivityController<SplashActivity> splash = splash();
        configured(splash.get());
        // Pausing after the config is stored but before the delay ends; even 500 ms later no
        // activity may have been started.
        splash.pause();
        Host.run(500);
        assertNull(Host.next(splash.get()));
    }

    /** Left before the config came and again before the delay ran out: each return goes on to HomeScreen. */
    @Test
    public void comingBackToTheSplash_opensHome() {
        // Stopped before any config callback; 500 ms in the background must leave the welcome key
        // unstored.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create().start().resume().pause().stop();
        Host.run(500);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(splash.get()).contains("config_welcome_message"));
        splash.restart().resume();
        configured(splash.get());
        // A pause and resume inside the delay; 300 ms after this second return, HomeScreen must be
        // the next started activity.
        splash.pause().resume();
        Host.run(300);
        Host.follow(splash.get(), HomeScreen.class);
    }
}
