/*
 * Shows the splash layout while Firebase Remote Config is fetched with a two-second timeout,
 * copies seven config strings into the default shared preferences, then opens HomeScreen. onCreate
 * builds the Handler and the launch Runnable and starts the fetch. The completion callback saves
 * the strings, posts the Runnable and sets configSaved. The lifecycle methods keep that launch
 * tied to visibility: onPause and onBackPressed remove it, onResume posts it again once
 * configSaved is true, and onRestart fetches again while configSaved is false.
 */
package science.eal.n_backmemorytraining;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.lang.ref.WeakReference;

public class SplashActivity extends AppCompatActivity {
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Milliseconds from a save, or from a later resume, to the HomeScreen launch.
     */
    private final int delay = 250;
    private Handler mHandler;
    private Runnable myRunnable;
    private WeakReference<SharedPreferences> prefRef;
    /**
     * Set only in the fetch callback; once true, onResume reposts the launch and onRestart no
     * longer refetches.
     */
    private boolean configSaved;

    private void fetchRemoteConfig() {
        // The listener is tied to this activity, so the callback runs on the main thread and is
        // dropped once the activity stops; onRestart then fetches again.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                        }

                        // fetch and save config to prefs
                        String welcomeMessage = getRemoteConfig(SplashActivity.this).getString("welcome_message");
                        String backgroundColor = getRemoteConfig(SplashActivity.this).getString("background_color");
                        String appBarColor = getRemoteConfig(SplashActivity.this).getString("app_bar_color");
                        String navigationBarColor = getRemoteConfig(SplashActivity.this).getString("navigation_bar_color");
                        String primaryFontColor = getRemoteConfig(SplashActivity.this).getString("primary_font_color");
                        String accentColor = getRemoteConfig(SplashActivity.this).getString("accent_color");
                        String linkColor = getRemoteConfig(SplashActivity.this).getString("link_color");

                        // write values to preference
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.putString("config_welcome_message", welcomeMessage);
                        editor.putString("config_background_color", backgroundColor);
                        editor.putString("config_app_bar_color", appBarColor);
                        editor.putString("config_navigation_bar_color", navigationBarColor);
                        editor.putString("config_primary_font_color", primaryFontColor);
                        editor.putString("config_accent_color", accentColor);
                        editor.putString("config_link_color", linkColor);
                        editor.apply();

                        // HomeScreen opens 250 ms after the config is saved. onPause and
                        // onBackPressed remove this runnable, so leaving the splash first cancels
                        // the launch; onResume posts it again on return.
                        getHandler(SplashActivity.this).postDelayed(getMyRunnable(SplashActivity.this), delay);
                        configSaved = true;
                        // The flag is static, so it is shared by every instance for the life of
                        // the process.
                        setSplashDisplayed(true);
                    }
                });
    }

    /**
     * These static accessors read the fields of the instance passed in; the callback passes its
     * own activity.
     */
    public static Handler getHandler(final SplashActivity activity) {
        return activity.mHandler;
    }

    public static Runnable getMyRunnable(final SplashActivity activity) {
        return activity.myRunnable;
    }

    public static boolean setSplashDisplayed(final boolean bool) {
        SplashActivity.splashDisplayed = bool;
        return bool;
    }

    public static FirebaseRemoteConfig getRemoteConfig(final SplashActivity activity) {
        return activity.remoteConfig;
    }

    @SuppressWarnings("unused")
    private void openActivity() {// for creating handler object for open next activity
        mHandler = new Handler();
        myRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, HomeScreen.class);
                startActivity(intent);
            }
        };
    }

    @Override
    public void onBackPressed() {
        if (mHandler != null) {
            if (myRunnable != null) {
                mHandler.removeCallbacks(myRunnable);
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);

        // The Handler and Runnable exist before the fetch starts, so the callback and the
        // lifecycle methods find them set.
        mHandler = new Handler();
        myRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, HomeScreen.class);
                startActivity(intent);
                // finish takes the splash off the back stack, so Back from HomeScreen does not
                // return here.
                finish();
            }
        };

        // for dynamic layout settings
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // A fetch that takes longer than two seconds fails, and the callback then goes on with the
        // values already held.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setFetchTimeoutInSeconds(2)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        prefRef = new WeakReference<>(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        // The defaults come from an XML resource and supply values for keys that no fetch has
        // provided.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        fetchRemoteConfig();
    }

    @Override
    public void onPause() {
        if (mHandler != null) {
            if (myRunnable != null) {
                mHandler.removeCallbacks(myRunnable);
            }
        }
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Fetches again only while nothing has been saved; once the config is saved, onResume
        // alone reposts the launch.
        if (!configSaved) {
            fetchRemoteConfig();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (configSaved) {
            // removeCallbacks first, so a launch posted while paused is not posted twice.
            mHandler.removeCallbacks(myRunnable);
            mHandler.postDelayed(myRunnable, delay);
        }
    }

    private static boolean splashDisplayed = false;

}
