/*
 * Shows settings by placing a new SettingsFragment in the window content after every resume. On
 * destroy, it starts ScoreDialogFragment's idle ticker on the main looper and empties the content
 * view.
 */
package science.eal.n_backmemorytraining;

import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;

public class SettingsActivity extends PreferenceActivity {
    @SuppressWarnings("FieldCanBeLocal")
    private SettingsFragment settingsFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        ScoreDialogFragment.startIdleTicker(Looper.getMainLooper());

        settingsFragment = null;
        ViewGroup v = findViewById(android.R.id.content);
        v.removeAllViews();
        v.destroyDrawingCache();

        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPostResume() {
        super.onPostResume();
        // replace removes any fragment left from an earlier resume, so only one settings fragment
        // is in the content view at a time.
        settingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                settingsFragment).commit();
    }
}
