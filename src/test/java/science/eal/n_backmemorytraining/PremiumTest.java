/*
 * Covers paying to remove ads, sign-in with registration of a display name, and sign-out, through
 * HomeScreen and RegisterUser. Much of this state sits in static fields: HomeScreen's static
 * fields, the in-memory Query store, FirebaseAuth's listeners and current user, and
 * RecordsFragment's static lists. reset() empties these before every test. premiumController()
 * builds HomeScreen, waits for the purchase query, hands it a purchase through Host.pay, then
 * pauses and resumes it. signIn() answers the SignInActivity that HomeScreen started, and db()
 * reads a path of the stored data. Each test signs in only after HomeScreen has become premium.
 */
package science.eal.n_backmemorytraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.firebase.ui.auth.SignInActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.mukesh.countrypicker.CountryPicker;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/** Jobs 12 (remove ads), 13 (sign-in and registration), 15 (sign out); RegisterUser's display name rule. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Before
    public void setUp() throws Exception {
        // The state is held in static fields, so without this a purchase or account from one test
        // would carry into the next.
        reset();
    }

    /** Back to an unpaid, signed-out process with an empty database. */
    static void reset() throws Exception {
        HomeScreen.premiumMode = false;
        HomeScreen.purchaseQueryFinished = false;
        Arrays.fill(HomeScreen.whichPurchase, false);
        HomeScreen.user = null;
        HomeScreen.userData = new User();
        HomeScreen.firstRegistration = false;
        // Query's root and listeners are static, so no owner is passed; FirebaseAuth's fields
        // belong to its shared instance.
        clear(Query.class, null, "root", "listeners");
        clear(FirebaseAuth.class, FirebaseAuth.getInstance(), "listeners", "currentUser");
        // Only static fields declared exactly as ArrayList are set to null; a field declared as
        // List or as a subclass does not pass the == check and is left as it is.
        for (Field f : RecordsFragment.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == ArrayList.class) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    /**
     * A Map or Collection is emptied in place, keeping the same object; any other value, null
     * included, is replaced with null.
     */
    private static void clear(Class<?> cls, Object owner, String... names) throws Exception {
        for (String name : names) {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            Object value = f.get(owner);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else {
                f.set(owner, null);
            }
        }
    }

    /** The stored value at a path of the in-memory database: a Map for a node. */
    static Object db(String path) throws Exception {
        // Calls Query's private static get(String) by reflection; a path with nothing stored
        // yields null, which the empty-name test relies on.
        Method get = Query.class.getDeclaredMethod("get", String.class);
        get.setAccessible(true);
        return get.invoke(null, path);
    }

    static Menu drawer(HomeScreen home) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
    }

    /** Answers the sign-in screen HomeScreen asked for with this account, or with Back for a null name. */
    static void signIn(HomeScreen home, String name, String email) {
        Intent intent = Host.next(home);
        assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        if (name == null) {
            screen.onBackPressed();
        } else {
            // Assumes the sign-in screen's first content child holds the name field, the email
            // field and the submit button, in that order.
            ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            ((EditText) form.getChildAt(0)).setText(name);
            ((EditText) form.getChildAt(1)).setText(email);
            form.getChildAt(2).performClick();
        }
        // Delivers the sign-in screen's result code to HomeScreen under the same intent it was
        // started with, then allows 300 ms for the work that follows.
        shadowOf(home).receiveResult(intent, shadowOf(screen).getResultCode(), null);
        Host.run(300);
    }

    /** A HomeScreen turned premium by a test purchase, back from its pause. */
    static HomeScreen premium() throws Exception {
        return premiumController().get();
    }

    private static ActivityController<HomeScreen> premiumController() throws Exception {
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        // 300 ms is the same wait after which the purchase test finds purchaseQueryFinished true.
        Host.run(300);
        Host.pay(controller.get(), 0);
        // The tests check premium state only after this pause and resume that follows the
        // purchase.
        controller.pause().resume();
        Host.run(100);
        return controller;
    }

    /** A premium HomeScreen with this account signed in. */
    static HomeScreen signedIn(String name, String email) throws Exception {
        HomeScreen home = premium();
        signIn(home, name, email);
        assertFalse(home.isFinishing());
        return home;
    }

    private static void submit(RegisterUser register) {
        ((ViewGroup) register.findViewById(R.id.cancel_registration).getParent()).getChildAt(1).performClick();
        Host.run(200);
    }

    @Test
    public void purchaseFromRemoveAdsTurnsOnPremium() throws Exception {
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
        HomeScreen home = controller.get();
        Host.run(300);
        assertTrue(HomeScreen.purchaseQueryFinished);
        assertFalse(HomeScreen.premiumMode);
        assertEquals(View.VISIBLE, home.findViewById(R.id.adView_banner).getVisibility());

        // The Records tab's upgrade button; billing is not ready here, so an option only asks to wait.
        ((ViewGroup) home.findViewById(R.id.upgrade_text).getParent()).getChildAt(2).performClick();
        Host.run(100);
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.remove_ads_0).performClick();
        Host.run(100);
        // The option dialog closes and a please-wait toast is shown, instead of a purchase being
        // started.
        assertEquals(home.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
        assertFalse(options.isShowing());

        Host.pay(home, 0);
        controller.pause().resume();
        Host.run(100);
        assertTrue(HomeScreen.premiumMode);
        assertEquals(View.GONE, home.findViewById(R.id.adView_banner).getVisibility());
        Menu menu = drawer(home);
        assertTrue(menu.findItem(R.id.nav_update_profile).isVisible());
        assertTrue(menu.findItem(R.id.nav_sign_out_menu).isVisible());
        // Once premium, the remove-ads drawer item takes the donate title.
        assertEquals(home.getString(R.string.drawer_donate), menu.findItem(R.id.nav_remove_ads).getTitle().toString());

        // The drawer item opens the options again, without the one bought.
        home.onNavigationItemSelected(menu.findItem(R.id.nav_remove_ads));
        Host.run(100);
        // Option 0, the one bought, is hidden, while option 2 is still offered.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.remove_ads_0).getVisibility());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.remove_ads_2).getVisibility());

        signIn(home, "Ada Lovelace", "ada@x.org");
        // After sign-in, the Records tab shows its list in place of the upgrade text.
        assertNotNull(home.findViewById(R.id.records_recycler_view));
        assertNull(home.findViewById(R.id.upgrade_text));
    }

    @Test
    public void recreatedOnTheRecordsTab_rebuildsThePagesForTheSignedInUser() throws Exception {
        ActivityController<HomeScreen> controller = premiumController();
        signIn(controller.get(), "Ada Lovelace", "ada@x.org");
        ((ViewPager) controller.get().findViewById(R.id.view_pager)).setCurrentItem(2);
        controller.recreate();
        Host.run(300);
        assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.view_pager)).getCurrentItem());
        assertNotNull(controller.get().findViewById(R.id.records_recycler_view));
    }

    @Test
    public void signInRegistersNewUser() throws Exception {
        // Stores "Bob" under another account first, so that this name counts as taken.
        FirebaseDatabase.getInstance().getReference().child("users").child("bob").setValue(new User("Bob", "bob@x.org"));
        HomeScreen home = signedIn("Ada Lovelace", "ada@x.org");
        assertEquals(home.getString(R.string.welcome_message_1) + " Ada Lovelace" + home.getString(R.string.welcome_message_2),
                ShadowToast.getTextOfLatestToast());
        Map<?, ?> stored = (Map<?, ?>) db("users/ada_x_org");
        assertEquals("Ada Lovelace", stored.get("displayName"));
        assertEquals("ada@x.org", stored.get("email"));

        RegisterUser register = Host.follow(home, RegisterUser.class);
        // The first registration form offers no cancel button.
        assertEquals(View.GONE, register.findViewById(R.id.cancel_registration).getVisibility());
        EditText name = register.findViewById(R.id.displayName);
        name.setText("Bob");
        submit(register);
        assertEquals(register.getString(R.string.non_unique_display_name), name.getError().toString());
        assertFalse(register.isFinishing());

        // The user's own record, with the sign-in name, does not make that name taken.
        name.setText("Ada Lovelace");
        ((EditText) register.findViewById(R.id.selectCity)).setText("Paris");
        ((Spinner) register.findViewById(R.id.selectGender)).setSelection(2);
        register.findViewById(R.id.countryPicker).performClick();
        Host.run(100);
        ListView countries = (ListView) ((CountryPicker) register.getSupportFragmentManager()
                .findFragmentByTag("COUNTRY_PICKER")).getView();
        int france = 0;
        // Searches the picker's list for the exact label "France"; if the label were missing, the
        // index would run past the end of the adapter.
        while (!"France".equals(countries.getAdapter().getItem(france))) {
            france++;
        }
        countries.performItemClick(null, france, france);
        Host.run(100);
        assertEquals("France", ((Button) register.findViewById(R.id.countryPicker)).getText().toString());
        register.findViewById(R.id.birthDatePicker).performClick();
        Host.run(100);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 4 is May, stored below as "05/20/1990".
        date.updateDate(1990, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        submit(register);

        assertTrue(register.isFinishing());
        stored = (Map<?, ?>) db("users/ada_x_org");
        assertEquals("Ada Lovelace", stored.get("displayName"));
        assertEquals("Paris", stored.get("city"));
        assertEquals("France", stored.get("country"));
        // Spinner position 2, chosen above, is stored as gender 0.
        assertEquals(0, stored.get("gender"));
        assertEquals("05/20/1990", stored.get("birthDate"));
        // Registering Ada left Bob's record unchanged.
        assertEquals("Bob", ((Map<?, ?>) db("users/bob")).get("displayName"));

        // The update-profile item opens the form again, now with a cancel button.
        home.onNavigationItemSelected(drawer(home).findItem(R.id.nav_update_profile));
        RegisterUser update = Host.follow(home, RegisterUser.class);
        assertEquals(View.VISIBLE, update.findViewById(R.id.cancel_registration).getVisibility());
        ((EditText) update.findViewById(R.id.displayName)).setText("Ada Lovelace");
        ((EditText) update.findViewById(R.id.selectCity)).setText("Rome");
        submit(update);
        assertTrue(update.isFinishing());
        assertEquals("Rome", ((Map<?, ?>) db("users/ada_x_org")).get("city"));
    }

    @Test
    public void emptyDisplayNameIsRefusedWithoutLookup() throws Exception {
        // A user is set directly, without the sign-in flow, and the form is then submitted with
        // the display name left empty.
        HomeScreen.user = new FirebaseUser("u1", "Ann", "ann@x.org");
        RegisterUser register = Robolectric.buildActivity(RegisterUser.class).setup().get();
        submit(register);
        assertEquals(register.getString(R.string.no_display_name),
                ((EditText) register.findViewById(R.id.displayName)).getError().toString());
        assertFalse(register.isFinishing());
        // Nothing was looked up or written: the users node is still absent.
        assertNull(db("users"));
    }

    @Test
    public void cancelledSignInClosesHome() throws Exception {
        HomeScreen home = premium();
        // Backing out of sign-in finishes HomeScreen.
        signIn(home, null, null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void signOutClearsUser() throws Exception {
        HomeScreen home = signedIn("Ada Lovelace", "ada@x.org");
        // Taking this intent off the queue means the signIn below reads the SignInActivity started
        // after sign-out, not this one.
        assertNotNull(Host.next(home)); // RegisterUser, left unanswered
        home.onNavigationItemSelected(drawer(home).findItem(R.id.nav_sign_out_menu));
        Host.run(100);
        assertNull(HomeScreen.user);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(home.getString(R.string.signed_out), ShadowToast.getTextOfLatestToast());
        // Signed out, the premium HomeScreen asks for sign-in again; the next account gets its own record and form.
        signIn(home, "Bea", "bea@x.org");
        assertEquals("Bea", ((Map<?, ?>) db("users/bea_x_org")).get("displayName"));
        // The new account also gets a registration form, and its sign-in name is already in
        // HomeScreen's user data.
        assertEquals(RegisterUser.class.getName(), Host.next(home).getComponent().getClassName());
        assertEquals("Bea", HomeScreen.userData.getDisplayName());
    }
}
