package science.eal.n_backmemorytraining;

import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Locale;

/**
 * List of named colours whose "#rrggbb" entry values are stored as int colours, the form in which
 * HomeScreen, RegisterUser and SettingsFragment read the background colours.
 */
public class ColorListPreference extends ListPreference {

    public ColorListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Color.parseColor(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        int color = getPersistedInt(defaultReturnValue == null ? Color.BLACK : Color.parseColor(defaultReturnValue));
        return String.format(Locale.US, "#%06x", color & 0xFFFFFF);
    }
}
