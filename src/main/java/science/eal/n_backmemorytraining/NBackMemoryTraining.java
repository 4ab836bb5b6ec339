/*
 * Application class that sets process-wide state before any screen starts: Firebase offline
 * persistence and a flag marking the start of a session.
 */
package science.eal.n_backmemorytraining;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.database.FirebaseDatabase;

public class NBackMemoryTraining extends MultiDexApplication {

    private void configureCrashReporting() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs in the Application's onCreate, so it happens before other use of the database
        // instance, which Firebase requires for this setting.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        if (sharedPreferences != null) {
            // apply() writes the flag in the background.
            sharedPreferences.edit().putBoolean("start_of_session", true).apply();


        }
    }
}
