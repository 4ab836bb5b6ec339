/*
 * Drives PracticeActivity through its welcome dialog, its Previous, Restart and Next buttons, its
 * modality check boxes and its level spinner. It reads the results from the title, from which of
 * nine grid cells is visible, and from the colour filter on the answer buttons. started() opens
 * the activity and confirms the welcome dialog; every later step goes through click(), square()
 * and tint(). Each test presses Restart after changing boxes or the spinner and before checking
 * their effect.
 */
package science.eal.n_backmemorytraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 5: practice, opened from the drawer; its modality boxes, level spinner, hints and steps. */
@RunWith(RobolectricTestRunner.class)
public class PracticeActivityTest {
    /**
     * The nine grid cells; square() expects at most one of them to be visible.
     */
    private static final int[] SQUARES = {R.id.square_1_1, R.id.square_2_1, R.id.square_3_1, R.id.square_1_2,
            R.id.square_2_2, R.id.square_3_2, R.id.square_1_3, R.id.square_2_3, R.id.square_3_3};
    private ActivityController<PracticeActivity> controller;
    private PracticeActivity practice;

    @Before
    public void free() {
        // premiumMode is a static field, so each test sets it to false explicitly before running.
        HomeScreen.premiumMode = false;
    }

    /** Opens practice and starts its first block with the welcome dialog's button. */
    private void started() {
        controller = Robolectric.buildActivity(PracticeActivity.class).setup();
        practice = controller.get();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // 40 ms of looper time lets work posted by the click run before the test checks anything.
        Host.run(40);
    }

    private AlertDialog dialog() {
        // The cast assumes the latest shown dialog is an androidx AlertDialog, as the welcome and
        // finish dialogs are here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the button showing text (Previous, Restart and Next have no id). */
    private void click(String text) {
        // Walks the window's view tree breadth-first: children are appended to the list while the
        // index moves forward, and the first Button whose text equals the argument is clicked.
        List<View> all = new ArrayList<>();
        all.add(practice.getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                v.performClick();
                return;
            }
            if (v instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) all.add(((ViewGroup) v).getChildAt(c));
        }
        throw new AssertionError("no button " + text);
    }

    private int square() {
        int shown = 0;
        for (int id : SQUARES) {
            if (practice.findViewById(id).getVisibility() == View.VISIBLE) {
                // Fails as soon as a second visible cell is found.
                assertEquals("one square at a time", 0, shown);
                shown = id;
            }
        }
        // Returns 0 when no cell is visible, as after a finished block.
        return shown;
    }

    /** The colour filter the app set on an answer button's background, or null. */
    private Integer tint(int buttonId) {
        // Assumes the button background is a LayerDrawable and reads the filter on its first layer
        // only.
        Drawable bg = ((LayerDrawable) practice.findViewById(buttonId).getBackground()).getDrawable(0);
        PorterDuffColorFilter f = (PorterDuffColorFilter) bg.getColorFilter();
        return f == null ? null : f.getColor();
    }

    private void check(int boxId, boolean on) {
        CheckBox box = practice.findViewById(boxId);
        // Clicks only when the box's state differs, so the box's listener runs as it would for a
        // user tap, and never twice.
        if (box.isChecked() != on) box.performClick();
    }

    @Test
    public void drawerPracticeStepsThroughABlockAndEnds() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        // Selects the drawer's practice item directly, without opening the drawer.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_practice));
        practice = Host.follow(home, PracticeActivity.class);
        AlertDialog welcome = dialog();
        press(welcome, DialogInterface.BUTTON_POSITIVE);
        assertNotEquals(0, square());
        assertEquals("Dual 1-Back   (20)", practice.getTitle().toString());
        // Twenty steps take the count in the title from 20 to 0 with a square still showing; the
        // step after that ends the block and shows a second dialog.
        for (int i = 1; i < 21; i++) click("Next");
        assertEquals("Dual 1-Back   (0)", practice.getTitle().toString());
        assertNotEquals(0, square());
        click("Next");
        AlertDialog finish = dialog();
        assertTrue(finish != welcome && finish.isShowing());
        press(finish, DialogInterface.BUTTON_POSITIVE);
        // Confirming the finish dialog clears the grid and drops the count from the title; the
        // next step starts a new block at 20.
        assertEquals(0, square());
        assertEquals("Dual 1-Back", practice.getTitle().toString());
        click("Next");
        assertEquals("Dual 1-Back   (20)", practice.getTitle().toString());
        // 21 steps end this block too; the finish dialog's negative button starts HomeScreen and
        // finishes practice.
        for (int i = 0; i < 21; i++) click("Next");
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(HomeScreen.class.getName(), Host.next(practice).getComponent().getClassName());
        assertTrue(practice.isFinishing());
    }

    /** The spinner's level takes effect on restart; a hint lights exactly where the square repeats n back. */
    @Test
    public void levelAndHintsFollowTheSquaresNBack() {
        started();
        ((Spinner) practice.findViewById(R.id.practice_level)).setSelection(2);
        Host.run(40);
        click("Restart");
        assertEquals("Dual 3-Back", practice.getTitle().toString());
        List<Integer> shown = new ArrayList<>();
        int hints = 0;
        // At level 3 the first step shows a count of 22 and the last of 22 steps shows 1; the
        // position hint must be lit exactly when a square repeats the one from three trials
        // before.
        for (int i = 0; i < 22; i++) {
            click("Next");
            assertEquals("Dual 3-Back   (" + (22 - i) + ")", practice.getTitle().toString());
            shown.add(square());
            // For example, trial 5 is compared with trial 2; trials 0 to 2 have nothing three
            // back, so they never match.
            boolean match = i >= 3 && shown.get(i).equals(shown.get(i - 3));
            assertEquals("trial " + i, match, tint(R.id.position_button) != null);
            if (match) hints++;
        }
        assertTrue(hints > 0);
        click("Previous");
        // One step back shows trial 20's square again and raises the count to 2.
        assertEquals(shown.get(20), (Integer) square());
        assertEquals("Dual 3-Back   (2)", practice.getTitle().toString());
    }

    /** With hints off, an answer turns green on a match and red otherwise; the next trial clears it. */
    @Test
    public void answersAreMarkedRightOrWrong() {
        started();
        // With hints off, any colour on the button can only come from the answer given.
        check(R.id.practice_check_hints, false);
        List<Integer> shown = new ArrayList<>();
        int right = 0, wrong = 0;
        for (int i = 0; i < 20; i++) {
            // started() already shows the first trial, so Next is pressed only from the second
            // trial on.
            if (i > 0) click("Next");
            assertNull(tint(R.id.position_button));
            shown.add(square());
            practice.findViewById(R.id.position_button).performClick();
            boolean match = i >= 1 && shown.get(i).equals(shown.get(i - 1));
            // 0xFF00FF00 is opaque green and 0xFFFF0000 opaque red; at level 1 a trial matches
            // when its square equals the previous trial's square.
            assertEquals((Integer) (match ? 0xFF00FF00 : 0xFFFF0000), tint(R.id.position_button));
            if (match) right++; else wrong++;
        }
        // Requires that the twenty trials gave at least one right answer and at least one wrong
        // answer.
        assertTrue(right > 0 && wrong > 0);
    }

    /** The boxes choose the answer buttons and the title; with none ticked, position comes back. */
    @Test
    public void modalityBoxesChooseButtons() {
        started();
        check(R.id.practice_check_sound, false);
        check(R.id.practice_check_color, true);
        check(R.id.practice_check_image, true);
        click("Restart");
        // Position, colour and image are ticked with sound off, giving three modalities and the
        // title "Triple".
        assertEquals("Triple 1-Back", practice.getTitle().toString());
        assertEquals(View.GONE, practice.findViewById(R.id.sound_button).getVisibility());
        assertEquals(View.VISIBLE, practice.findViewById(R.id.color_button).getVisibility());
        assertEquals(View.VISIBLE, practice.findViewById(R.id.image_button).getVisibility());
        click("Next");
        assertNotEquals(0, square());

        check(R.id.practice_check_position, false);
        check(R.id.practice_check_color, false);
        check(R.id.practice_check_image, false);
        click("Restart");
        // All four boxes are now unticked: Restart warns with a toast and falls back to position
        // alone, with the title built from title_activity_run1.
        assertEquals(practice.getString(R.string.no_nback_type_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(practice.getString(R.string.title_activity_run1) + " 1-Back", practice.getTitle().toString());
        assertTrue(((CheckBox) practice.findViewById(R.id.practice_check_position)).isChecked());
        assertEquals(View.VISIBLE, practice.findViewById(R.id.position_button).getVisibility());
        assertEquals(View.GONE, practice.findViewById(R.id.image_button).getVisibility());
        click("Next");
        assertNotEquals(0, square());
    }

    /** Turning the device mid-block keeps the block's boxes, level and trials. */
    @Test
    public void blockGoesOnAfterRecreation() {
        started();
        check(R.id.practice_check_sound, false);
        check(R.id.practice_check_color, true);
        ((Spinner) practice.findViewById(R.id.practice_level)).setSelection(2);
        Host.run(40);
        click("Restart");
        click("Next");
        // recreate() destroys the activity and builds a new one, so the field must point at the
        // new instance.
        practice = controller.recreate().get();
        click("Next");
        // Before recreation, one step showed a count of 22; one step after it shows 21, so the
        // block's progress, level 3 and the position-and-colour choice ("Dual") carried over.
        assertEquals("Dual 3-Back   (21)", practice.getTitle().toString());
        assertEquals(View.GONE, practice.findViewById(R.id.sound_button).getVisibility());
        assertEquals(View.VISIBLE, practice.findViewById(R.id.color_button).getVisibility());
        assertNotEquals(0, square());
    }
}
