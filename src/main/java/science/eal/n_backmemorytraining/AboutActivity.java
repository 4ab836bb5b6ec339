/*
 * Builds the About screen and colours it from values in the default shared preferences, with a
 * built-in fallback for each one. onCreate sets the colours of the toolbar, the title glow, the
 * links and the text. onStart then picks the background from HomeScreen's static state. Background
 * type 1 gives the saved colour, or a drawable when that colour is "old"; type 2 gives
 * HomeScreen's gradient. After that, onStart clears HomeScreen.backgroundTypeChangedAbout. The
 * toolbar's Up arrow closes the screen.
 */
package science.eal.n_backmemorytraining;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;

public class AboutActivity extends AppCompatActivity {

    /**
     * Kept as a field because onStart reads it after onCreate has run. The value "old" is a marker
     * that selects the neural network drawable in place of a parsed colour.
     */
    private String config_background_color;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        WeakReference<SharedPreferences> prefsRef = new WeakReference<>(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

        // Each getString falls back to its built-in value when the key was never saved. For
        // example, a fresh install reads "old" here and "#3e3c3c" for the app bar.
        config_background_color = prefsRef.get().getString("config_background_color", "old");
        String config_app_bar_color = prefsRef.get().getString("config_app_bar_color", "#3e3c3c");
        String config_accent_color = prefsRef.get().getString("config_accent_color", "#cf1b21");
        String config_primary_font_color = prefsRef.get().getString("config_primary_font_color", "#cccaca");
        String config_link_color = prefsRef.get().getString("config_link_color", "#f509ab");

        //set toolbar on the about activity
        Toolbar toolbar = findViewById(R.id.toolbar_about);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so every
        // stored colour must be a form such as "#RRGGBB".
        toolbar.setBackgroundColor(Color.parseColor(config_app_bar_color));
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.app_name);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final TextView aboutTitle = findViewById(R.id.aboutTitle);
        // A radius of 5 with a zero x and y offset draws the accent colour as a glow around the
        // title instead of a drop shadow.
        aboutTitle.setShadowLayer(5, 0, 0, Color.parseColor(config_accent_color));

        final TextView aboutText = findViewById(R.id.about_text);
        aboutText.setMovementMethod(new ScrollingMovementMethod());
        aboutText.setClickable(true);
        aboutText.setMovementMethod(LinkMovementMethod.getInstance());
        // ColorStateList.valueOf gives links the same colour in every state, pressed or not.
        aboutText.setLinkTextColor(ColorStateList.valueOf(Color.parseColor(config_link_color)));

        // Text colours are overridden only when the preference differs from the default "#cccaca";
        // otherwise the layout's own colours stay.
        if (!config_primary_font_color.equals("#cccaca")) {
            aboutTitle.setTextColor(Color.parseColor(config_primary_font_color));
            aboutText.setTextColor(Color.parseColor(config_primary_font_color));
        }
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        // Only the Up arrow closes the screen, but the method returns true for every item, so each
        // one counts as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }


    @Override
    public void onStart() {
        super.onStart();

        // onStart runs each time the screen becomes visible, so the current HomeScreen background
        // settings are applied again on every return.
        WeakReference<View> aboutLayoutRef = new WeakReference<>(findViewById(R.id.aboutLayout));
        // Any backgroundType other than 1 or 2 leaves the layout's own background in place.
        if (HomeScreen.backgroundType == 1) {
            try {
                if (config_background_color.equals("old")) {
                    aboutLayoutRef.get().setBackground(AppCompatResources.getDrawable(AboutActivity.this,
                            R.drawable.neural_network_background));
                } else {
                    aboutLayoutRef.get().setBackgroundColor(Color.parseColor(config_background_color));
                }
            } catch (Error e) {
                Log.e("AboutAct 66", "setBackground");
            }
        } else if (HomeScreen.backgroundType == 2) {
            aboutLayoutRef.get().setBackground(HomeScreen.getGradient(HomeScreen.gradientDirection,
                    HomeScreen.backgroundColor1, HomeScreen.backgroundColor2));
        }

        // The flag is cleared on every start, whichever branch ran.
        HomeScreen.backgroundTypeChangedAbout = false;
    }
}
