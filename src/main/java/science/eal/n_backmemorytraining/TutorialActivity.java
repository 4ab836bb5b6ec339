/*
 * Shows the tutorial screen and themes it from the default shared preferences, with a button
 * handler that opens the practice screen. onCreate reads the stored colours, tints the toolbar and
 * the title's glow, and recolours the texts only when a non-default font colour is stored. onStart
 * then applies the background kind chosen in HomeScreen's static fields and clears HomeScreen's
 * tutorial flag. The background colour is kept in a field because it is read in onCreate but used
 * in onStart, which runs after it.
 */
package science.eal.n_backmemorytraining;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;

public class TutorialActivity extends AppCompatActivity {

    /**
     * Holds either the marker "old", meaning use the drawable background, or a colour string for
     * Color.parseColor.
     */
    private String config_background_color;

    /**
     * Has the single View parameter a click handler needs, and stacks PracticeActivity on top of
     * this screen.
     */
    public void launchPractice(View view) {
        Intent mIntent = new Intent(this, PracticeActivity.class);
        startActivity(mIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // Check shared preferences
        WeakReference<SharedPreferences> mSharedPreferences= new WeakReference(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        config_background_color= mSharedPreferences.get().getString("config_background_color", "old");
        String config_app_bar_color=mSharedPreferences.get().getString("config_app_bar_color", "#3e3c3c");
        String config_accent_color=mSharedPreferences.get().getString("config_accent_color", "#cf1b21");
        String config_primary_font_color=mSharedPreferences.get().getString("config_primary_font_color", "#cccaca");

        // ToolBar
        Toolbar mActionBarToolbar= findViewById(R.id.toolbar_tutorial);
        // Color.parseColor throws IllegalArgumentException on malformed strings, so stored values
        // must look like "#3e3c3c".
        mActionBarToolbar.setBackgroundColor(Color.parseColor(config_app_bar_color));
        setSupportActionBar(mActionBarToolbar);
        mActionBarToolbar.setTitle(R.string.app_name);
        if (getSupportActionBar()!=null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Accent the title plus change the color of the title and others, if custom color is selected
        TextView titleText= findViewById(R.id.tutorialTitle);
        titleText.setShadowLayer(5,0,0, Color.parseColor(config_accent_color));
        TextView tutorialText1= findViewById(R.id.tutorial_text_1);
        TextView tutorialText2= findViewById(R.id.tutorial_text_2);
        TextView tutorialText3= findViewById(R.id.tutorial_text_3);
        // The default grey leaves the layout's own text colours in place, while any other stored
        // value recolours all four texts.
        if (!config_primary_font_color.equals("#cccaca")){
            titleText.setTextColor(Color.parseColor(config_primary_font_color));
            tutorialText1.setTextColor(Color.parseColor(config_primary_font_color));
            tutorialText2.setTextColor(Color.parseColor(config_primary_font_color));
            tutorialText3.setTextColor(Color.parseColor(config_primary_font_color));
        }
    }

    // Kill current activity and go back to the previous one, if the Action item from the ActionBar is pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so the menu event is treated as handled even when it is not
        // home.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        WeakReference<View> layout = new WeakReference<>(findViewById(R.id.tutorialLayout));
        int backgroundType = HomeScreen.backgroundType;
        // Type 1 uses the picture or a solid colour, type 2 builds a gradient from HomeScreen's
        // direction and two colours, and any other value leaves the layout's background unchanged.
        if (backgroundType == 1)
            try {
                if (config_background_color.equals("old"))
                    layout.get().setBackground(getResources().getDrawable(R.drawable.neural_network_background));
                else layout.get().setBackgroundColor(Color.parseColor(config_background_color));
            } catch (Error e){
                Log.e("TutorialAct 64", "setBackground");
            }
        else if (backgroundType == 2){
            layout.get().setBackground(HomeScreen.getGradient(HomeScreen.gradientDirection, HomeScreen.backgroundColor1, HomeScreen.backgroundColor2));
        }
        HomeScreen.backgroundTypeChangedTutorial=false;
    }

}
