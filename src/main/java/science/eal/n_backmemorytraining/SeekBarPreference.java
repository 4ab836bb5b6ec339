/*
 * Shows a dialog, built in code, with a percentage label and a SeekBar, and stores the chosen
 * value as an int. The constructor reads the dialog message, suffix, default and maximum from the
 * XML attributes and picks a second storage key from the default. onSetInitialValue and
 * onCreateDialogView load mValue, and onProgressChanged keeps the label in step with the bar. The
 * positive button is rerouted in showDialog, so saving happens in onClick. mValue holds the
 * loaded, saved or set value, not the bar's position while it is dragged.
 */
package science.eal.n_backmemorytraining;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    // namespace
    private static final String androidns = "http://schemas.android.com/apk/res/android";
    // elements
    private SeekBar mSeekBar;
    private TextView mValueText;
    // context
    private Context mContext;
    // path
    private String mKey;
    // attrs
    private String mDialogMessage;
    private String mSuffix;
    private int mDefault;
    private int mMax;
    private int mValue = 0;
    // prefs
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor mEditor;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // storage objects
        sharedPref =  PreferenceManager.getDefaultSharedPreferences(getContext());
        mEditor =  sharedPref.edit();

        // get attrs
        int id = attrs.getAttributeResourceValue(androidns,"dialogMessage",0);
        mDialogMessage = (id == 0)
                ? attrs.getAttributeValue(androidns,"dialogMessage")
                : mContext.getString(id);

        id = attrs.getAttributeResourceValue(androidns, "text", 0);
        mSuffix = (id == 0)
                ? attrs.getAttributeValue(androidns, "text")
                : mContext.getString(id);

        mDefault = attrs.getAttributeIntValue(androidns, "defaultValue", 0);
        // The maximum is 100 when android:max is absent. The extra key depends on the default
        // alone: a default of 100 writes under volume_control, and any other default, 0 included,
        // writes under lure_preference.
        mMax = attrs.getAttributeIntValue(androidns, "max",100);

        // set path
        mKey = (mDefault == 100) ? "volume_control" : "lure_preference";
    }

    public int getMax() {
        return mMax;
    }

    public int getProgress() {
        return mValue;
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Max and progress are applied again on every bind, so changes made through setMax or
        // setProgress after the view was built show up here.
        mSeekBar.setMax(mMax);
        mSeekBar.setProgress(mValue);
        // A progress of 0 fires no change, so the value is shown here as well.
        onProgressChanged(mSeekBar, mValue, false);
    }

    @Override
    public void onClick(View dialog) {
        if (shouldPersist()) {
            mValue = mSeekBar.getProgress();
            // The value is written to two places: the key chosen in the constructor, through the
            // editor, and the preference's own key, through persistInt. Listeners are notified
            // after both writes.
            mEditor.putInt(mKey, mValue).apply();
            persistInt(mSeekBar.getProgress());
            callChangeListener(mSeekBar.getProgress());
        }
        // The dismiss is explicit because showDialog replaced the button's listener, which drops
        // the dialog's default close on click.
        getDialog().dismiss();
    }

    @Override
    public View onCreateDialogView() {
        // main layout
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6,6,6,6);
        // dialog message
        TextView mSplashText = new TextView(mContext);
        mSplashText.setPadding(30, 10, 30, 10);
        if (mDialogMessage != null)
            mSplashText.setText(mDialogMessage);
        layout.addView(mSplashText);
        // seek value
        mValueText = new TextView(mContext);
        mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
        mValueText.setTextSize(32);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(mValueText, params);
        // seek bar
        mSeekBar = new SeekBar(mContext);
        mSeekBar.setOnSeekBarChangeListener(this);
        layout.addView(mSeekBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // set value
        if (shouldPersist()) {
            // This reads the preference's own key, falling back to the XML default, and replaces
            // whatever onSetInitialValue loaded from the shared key.
            mValue = getPersistedInt(mDefault);
        }
        mSeekBar.setMax(mMax);
        mSeekBar.setProgress(mValue);
        // A progress of 0 fires no change, so the value is shown here as well.
        onProgressChanged(mSeekBar, mValue, false);

        return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // The number is shown as is, not scaled by mMax. A progress of 40 with no android:text
        // shows 40%; with a suffix, a space and the suffix follow.
        String t = String.valueOf(value) + "%";
        mValueText.setText(mSuffix == null ? t : t.concat(" ").concat(mSuffix));
    }

    @Override
    public void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        // On restore, the shared key is read with the XML default as fallback; otherwise the
        // framework's default object is cast to Integer.
        mValue = restore ? sharedPref.getInt(mKey,mDefault) : (Integer) defaultValue;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    /**
     * This takes effect on the next bind; a bar that is already showing keeps its old maximum.
     */
    public void setMax(int max) {
        mMax = max;
    }

    public void setProgress(int progress) {
        // The bar is updated only once the dialog view exists; otherwise the value waits for the
        // next bind, unless onCreateDialogView first reloads the persisted value.
        mValue = progress;
        if (mSeekBar != null)
            mSeekBar.setProgress(progress);
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);

        // The dialog exists only after super.showDialog, so the button is fetched here, and its
        // clicks now go to this class's onClick.
        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);
    }
}
