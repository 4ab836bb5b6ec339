/*
 * An Android activity that collects a display name, city, country, gender and birth date, then
 * registers the signed-in user in the Firebase Realtime Database under "users/<uid>". Submitting
 * runs a query for users whose displayName equals the typed name. A single shared
 * ValueEventListener either flags the name as taken or writes a User record, shows a toast and
 * finishes the activity. The listener reaches the activity's state only through the static getters
 * and setters at the end of the file. onStart styles the background from shared preferences, and
 * onDestroy detaches the listener and drops the references.
 */
package science.eal.n_backmemorytraining;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;

import java.lang.ref.WeakReference;

public class RegisterUser extends AppCompatActivity {
    /**
     * Root "users" node: checkUnique queries it, the listener writes the new record under it, and
     * it is set to null once registration ends or the activity is destroyed.
     */
    private DatabaseReference mUsersReference;
    private ValueEventListener valueEventListener;
    private Query query;

    private DatePickerFragment datePicker;
    private String country;
    private String city;
    private int gender;
    private EditText cityEditText;
    private EditText displayNameEditor;
    private String displayName;
    /**
     * Set once a result has been handled; later onDataChange callbacks check it and do nothing.
     */
    private boolean ranSuccessfully;
    private String config_background_color;

    private WeakReference<FirebaseUser> mUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);

        // Captures HomeScreen.user at creation; the listener builds the record from this reference
        // and clears it at the end.
        mUser = new WeakReference<>(HomeScreen.user);

        WeakReference<SharedPreferences> weakSharedPreferences = new WeakReference<>(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        SharedPreferences mPrefs = weakSharedPreferences.get();
        // Read here once, before onStart, which needs it to choose the background; "old" is also
        // the default.
        config_background_color = mPrefs.getString("config_background_color", "old");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.nightThemeTopBar)));
            actionBar.setTitle(R.string.app_name);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        displayNameEditor = findViewById(R.id.displayName);
        cityEditText = findViewById(R.id.selectCity);
        Spinner genderSpinner = findViewById(R.id.selectGender);

        // On a first registration the cancel button is hidden, so submit is the only button that
        // can finish the activity.
        if(HomeScreen.firstRegistration){
            Button cancelButton = findViewById(R.id.cancel_registration);
            cancelButton.setVisibility(View.GONE);   
        }

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Spinner positions map to stored codes: 0 and 4 give -1, 1 gives 1, 2 gives 0 and
                // 3 gives 2. Position 2, for example, stores 0.
                if (position == 0) {
                    setGender(RegisterUser.this, -1);
                } else if (position == 1) {
                    setGender(RegisterUser.this, 1);
                } else if (position == 2) {
                    setGender(RegisterUser.this, 0);
                } else if (position == 3) {
                    setGender(RegisterUser.this, 2);
                } else if (position == 4) {
                    setGender(RegisterUser.this, -1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });
        mUsersReference = FirebaseDatabase.getInstance().getReference().child("users");

        // Attached with addValueEventListener, so it fires again whenever the matched data
        // changes, including after this listener writes the new record under the same displayName.
        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Without this guard, the record written below would match the query and trigger a
                // second callback, which would run the whole path again.
                if (getRanSuccessfully(RegisterUser.this)) {
                    return;
                }
                // A record under another uid means another user already has this name; the user's
                // own record does not count. The method returns without setting the flag so the
                // user can edit the name and submit again.
                boolean taken = false;
                for (DataSnapshot record : dataSnapshot.getChildren()) {
                    // When HomeScreen.user is null, any matching record marks the name as taken.
                    taken = taken || HomeScreen.user == null || !HomeScreen.user.getUid().equals(record.getKey());
                }
                if (taken) {
                    if (getDisplayNameEditor(RegisterUser.this) != null) {
                        getDisplayNameEditor(RegisterUser.this).setError(getString(R.string.non_unique_display_name));
                    }
                    return;
                } else if (getUser(RegisterUser.this) != null) {
                    // Starts from the Firebase account's own name and email, then replaces the
                    // name with the one the user typed.
                    User user = new User(((FirebaseUser) getUser(RegisterUser.this).get()).getDisplayName(), ((FirebaseUser) getUser(RegisterUser.this).get()).getEmail());
                    user.setDisplayName(getDisplayName(RegisterUser.this));
                    // The birth date is set only if the date picker was ever opened; otherwise the
                    // User keeps whatever its constructor left.
                    if (getDatePicker(RegisterUser.this) != null) {
                        user.setBirthDate(getDatePicker(RegisterUser.this).getBirthDate());
                    }
                    user.setCity(getCity(RegisterUser.this));
                    user.setCountry(getCountry(RegisterUser.this));
                    user.setGender(getGender(RegisterUser.this));

                    // The reference may already be null if an earlier pass or onDestroy cleared
                    // it, so it is rebuilt before the write.
                    if (getUsersReference(RegisterUser.this) == null) {
                        setUsersReference(RegisterUser.this, FirebaseDatabase.getInstance().getReference().child("users"));
                    }
                    getUsersReference(RegisterUser.this).child(((FirebaseUser) getUser(RegisterUser.this).get()).getUid()).setValue(user);
                    RegisterUser.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.successfully_registered), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    RegisterUser.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.registration_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // Reached after both a successful write and a missing user, so either way the
                // activity records the result, releases its references and closes.
                setRanSuccessfully(RegisterUser.this, true);
                getUser(RegisterUser.this).clear();
                setUsersReference(RegisterUser.this, null);
                getDisplayNameEditor(RegisterUser.this).destroyDrawingCache();
                setDisplayNameEditor(RegisterUser.this, null);
                RegisterUser.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Only shows a toast; the flag stays unset, so the user can submit again.
                Toast.makeText(getApplicationContext(), getString(R.string.registration_failed), Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        WeakReference<SharedPreferences> weakSharedPreferences = new WeakReference<>(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        SharedPreferences mPrefs = weakSharedPreferences.get();

        WeakReference<View> weakView = new WeakReference<>(findViewById(R.id.registerLayout));
        // The preference is stored as a string, so it is parsed here; a value other than 1 or 2
        // leaves the layout background unchanged.
        int background_type = Integer.parseInt(mPrefs.getString("background_type", "1"));

        if (background_type == 1) {
            try {
                // "old" selects the bundled drawable; any other value must be a color string that
                // Color.parseColor accepts, such as "#cc3533".
                if (config_background_color.equals("old")) {
                    weakView.get().setBackground(AppCompatResources.getDrawable(this, R.drawable.neural_network_background));
                } else {
                    weakView.get().setBackgroundColor(Color.parseColor(config_background_color));
                }
            } catch (Error e) {
                Log.e("RegisterUser 206", "setBackground");
            }
        } else if (background_type == 2) {
            int background_color_1 = mPrefs.getInt("background_1", Color.parseColor("#cc3533"));
            int background_color_2 = mPrefs.getInt("background_2", Color.parseColor("#6c1515"));
            int gradient_direction = Integer.parseInt(mPrefs.getString("gradient_direction", "3"));
            // Two-color gradient using the stored colors, or these defaults;
            // HomeScreen.getOrientation converts the direction code, default 3, into the gradient
            // orientation.
            GradientDrawable gradientDrawable = new GradientDrawable(HomeScreen.getOrientation(gradient_direction), new int[]{background_color_1, background_color_2});
            gradientDrawable.setCornerRadius(0f);
            weakView.get().setBackground(gradientDrawable);
        }
        weakSharedPreferences.clear();
    }

    /**
     * Reads the current field values into the fields the listener uses. An empty name shows an
     * error and starts no query.
     */
    public void submitInfo(View view) {
        if (cityEditText != null) {
            city = cityEditText.getText().toString();
        }

        if (displayNameEditor != null) {
            displayName = displayNameEditor.getText().toString();
        }

        if (displayName.equals("")) {
            displayNameEditor.setError(getString(R.string.no_display_name));
        }else{
            checkUnique(displayName);
        }
    }

    public void cancelRegistration(View view) {
        finish();
    }

    public void showCountryPicker(View view) {
        final CountryPicker picker = CountryPicker.newInstance("Select Country");
        picker.setListener(new CountryPickerListener() {
            @Override
            public void onSelectCountry(String name, String code, String dialCode, int flagResId) {
                setCountry(RegisterUser.this, name);
                Button button = findViewById(R.id.countryPicker);
                button.setText(getCountry(RegisterUser.this));
                picker.dismiss();
            }
        });
        picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
    }

    /**
     * The same fragment is reused across taps, so the listener reads the birth date from the last
     * time the date was picked.
     */
    public void showDatePickerDialog(View v) {
        if (datePicker == null) {
            datePicker = new DatePickerFragment();
        }
        datePicker.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onDestroy() {
        // Detaches the listener so no Firebase callback reaches this activity after it is
        // destroyed.
        if (query != null){
            // Remove listener
            query.removeEventListener(valueEventListener);
        }
        if(datePicker != null){
            datePicker.dismiss();
        }
        query = null;
        valueEventListener = null;
        mUsersReference = null;
        ViewGroup viewGroup = findViewById(android.R.id.content);
        viewGroup.removeAllViews();
        viewGroup.destroyDrawingCache();
        super.onDestroy();
    }

    /**
     * Matches users whose displayName equals the given text exactly. Each submit detaches the
     * listener from the query before and stores a new one, and onDestroy detaches it from the
     * one stored last.
     */
    private void checkUnique(String displayName) {
        if (query != null)
            query.removeEventListener(valueEventListener);
        // Firebase equalTo compares the stored displayName exactly, so "Ann" does not match "ann".
        query = mUsersReference.orderByChild("displayName").equalTo(displayName);
        query.addValueEventListener(valueEventListener);
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity.
        moveTaskToBack(true);
    }

    /**
     * The setters return the value they store. This one stores null whatever edit_text is; its
     * only caller passes null after registration.
     */
    public static EditText setDisplayNameEditor(RegisterUser registerUser, EditText edit_text) { return registerUser.displayNameEditor = null; }

    public static DatabaseReference setUsersReference(RegisterUser registerUser, DatabaseReference databaseReference) { return registerUser.mUsersReference = databaseReference; }

    public static String setCountry(RegisterUser registerUser, String country) { return registerUser.country = country; }

    public static boolean setRanSuccessfully(RegisterUser registerUser, boolean ranSuccessfully) { return registerUser.ranSuccessfully = ranSuccessfully; }

    public static int setGender(RegisterUser registerUser, int gender) { return registerUser.gender = gender; }

    public static int getGender(RegisterUser registerUser) { return registerUser.gender; }

    public static String getCountry(RegisterUser registerUser) { return registerUser.country; }

    public static String getCity(RegisterUser registerUser) { return registerUser.city; }

    public static DatePickerFragment getDatePicker(RegisterUser registerUser) { return registerUser.datePicker; }

    public static DatabaseReference getUsersReference(RegisterUser registerUser) { return registerUser.mUsersReference; }

    public static String getDisplayName(RegisterUser registerUser) { return registerUser.displayName; }

    public static boolean getRanSuccessfully(RegisterUser registerUser) { return registerUser.ranSuccessfully; }

    public static EditText getDisplayNameEditor(RegisterUser activity) { return activity.displayNameEditor; }

    public static WeakReference getUser(RegisterUser activity) { return activity.mUser; }
}
