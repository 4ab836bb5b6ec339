/*
 * Runs a self-paced practice block of n-back trials over up to four stimulus kinds: a square on a
 * 3x3 grid, a spoken letter, a color and an image. initializeTrials reads the checkboxes and the
 * level, hides the buttons of unchecked kinds, picks the title and image set, and has calculateIdx
 * fill one array of 1-based stimulus values and one match vector per active kind. The next and
 * back buttons move iter, and updateStimuli draws that trial, plays its sound and may tint the
 * buttons as hints. The answer buttons tint green or red against the match vectors, and
 * clearFeedback undoes those tints on the next trial. Past the last trial a dialog either repeats
 * the block or returns home, and the lifecycle methods save and restore iter and the arrays and
 * reattach the spinner and player listener.
 */
package science.eal.n_backmemorytraining;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.device.DeviceInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class PracticeActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    // array of resource ids, associated with screen layout and practice stimuli
    private static final int[] positions = {R.id.square_1_1, R.id.square_2_1, R.id.square_3_1,
            R.id.square_1_2, R.id.square_2_2, R.id.square_3_2,
            R.id.square_1_3, R.id.square_2_3, R.id.square_3_3};
    /**
     * Eight letter clips: a sound value v plays entry v-1, and onCreate sets nSounds from this
     * length.
     */
    private static final int[] useSounds = {R.raw.letter_f1_c, R.raw.letter_f1_h, R.raw.letter_f1_k,
            R.raw.letter_f1_l, R.raw.letter_f1_q, R.raw.letter_f1_r,
            R.raw.letter_f1_s, R.raw.letter_f1_t};
    /**
     * Eight colored square drawables picked by colorIdx values 1..8; defaultColor picks the first
     * when color is not being tested.
     */
    private static final int[] colors = {R.drawable.spr_square_blue, R.drawable.spr_square_cyan,
            R.drawable.spr_square_green, R.drawable.spr_square_grey,
            R.drawable.spr_square_magenta, R.drawable.spr_square_red,
            R.drawable.spr_square_white, R.drawable.spr_square_yellow};
    /**
     * Color values in the same order as colors, so colorIdx value v gives the same hue whether a
     * square or a tinted image is drawn.
     */
    private static final int[] colorInts = {R.color.shape_blue, R.color.shape_cyan,
            R.color.shape_green, R.color.shape_grey, R.color.shape_magenta,
            R.color.shape_red, R.color.shape_white, R.color.shape_yellow};
    /**
     * Ten images, the set in use unless all four kinds are active.
     */
    private static final int[] sports = {
            R.drawable.sports_badminton_medium, R.drawable.sports_baseball_medium,
            R.drawable.sports_bowling_medium, R.drawable.sports_football_medium,
            R.drawable.sports_hockey_medium, R.drawable.sports_pingpong_medium,
            R.drawable.sports_pool_medium, R.drawable.sports_soccer_medium,
            R.drawable.sports_tennis_medium, R.drawable.sports_volleyball_medium};
    /**
     * Nine images, used instead of sports when all four kinds are active.
     */
    private static final int[] shapes = {
            R.drawable.spr_square_white, R.drawable.shape_circle_medium,
            R.drawable.shape_diamond_medium, R.drawable.shape_heart_medium,
            R.drawable.shape_hexagon_medium, R.drawable.shape_octagon_medium,
            R.drawable.shape_star_medium, R.drawable.shape_triangle_medium,
            R.drawable.shape_oval_medium
    };

    // assign default arguments, known or to be passed from spinner input
    private int percLure = 20; // default lure value
    /**
     * Set from the spinner as position + 1; it reaches the block only when initializeTrials copies
     * it into currNBackNum, so a new level takes effect on restart.
     */
    private int nBackNum = 1; // default number of n-back to test
    /**
     * Level of the block now running: it sets the title and block length and is what gets saved
     * for recreation.
     */
    private int currNBackNum = 1;
    /**
     * Replaced by initializeTrials with currNBackNum + 20, so a 3-back block has 23 trials and
     * iter runs 0..22.
     */
    private int nTrials = 20; // default number of stimuli to present
    private int defaultColor = 0; // default color blue
    private final double advanceThresh = 0.9; // threshold to allow n-back advance
    private final double fallbackThresh = 0.75; // threshold to revert n-back
    private int recordsTable;
    /**
     * Title text chosen from the number of active kinds.
     */
    private String nBackType;

    private AppCompatCheckBox checkPosition;
    private AppCompatCheckBox checkSound;
    private AppCompatCheckBox checkColor;
    private AppCompatCheckBox checkImage;
    private AppCompatCheckBox checkHints;
    private Button buttonPosition;
    private Button buttonColor;
    private Button buttonSound;
    private Button buttonImage;
    private Spinner spinnerLevel;

    /**
     * Built in onCreate and released and nulled in onDestroy; every sound trial prepares it with a
     * fresh media source.
     */
    private SimpleExoPlayer player;
    /**
     * Added to the player in onResume and removed in onPause and onDestroy.
     */
    private Player.Listener onStateChangedListener;
    /**
     * True from onPause to onResume; updateStimuli plays no sound while it is set.
     */
    private boolean paused;
    private int playResult;
    private final float volume = (float) (1. - (Math.log(0) / Math.log(100)));

    // iterator
    private int iter;

    // current info
    private int currPosition;
    /**
     * Drawable id of the current color square, drawn when color is active without images.
     */
    private int currColor;
    private int currImage;

    // boolean state variables
    private boolean posFeedbackOn;
    /**
     * Each flag marks a button that was tinted or grayed, so clearFeedback resets only those
     * buttons.
     */
    private boolean soundFeedbackOn;
    private boolean colorFeedbackOn;
    private boolean imageFeedbackOn;
    /**
     * Copied from the checkboxes in initializeTrials and saved with the instance state.
     */
    private boolean positionOn;
    private boolean soundOn;
    private boolean colorOn;
    private boolean imageOn;

    // n-back scoring parameters
    private int nPositionMatches = 4;
    /**
     * Planned match counts handed to the index generator for each kind.
     */
    private int nSoundMatches = 4;
    private int nColorMatches = 4;
    private int nImageMatches = 4;
    private double minScore;
    /**
     * When true, calculateIdx draws every value independently and uniformly, so matches arise only
     * by chance.
     */
    private boolean completelyRandom = false; // true to give random trials of nBacks of n

    // UI for number of remaining trials
    private final boolean showRemaining = true;

    // array of stimulus values for this block
    private int[] positionIdx;
    /**
     * One entry per trial, indexed by iter; only active kinds are refilled by calculateIdx.
     */
    private int[] soundIdx;
    private int[] colorIdx;
    private int[] imageIdx;
    /**
     * True at trials that the hint tint and the answer buttons treat as matches.
     */
    private boolean[] positionMatchVec;
    private boolean[] soundMatchVec;
    private boolean[] colorMatchVec;
    private boolean[] imageMatchVec;

    /**
     * Created once in onCreate, then attached in onResume and detached in onPause.
     */
    private ArrayAdapter<CharSequence> spinnerAdapter; // populate dropdown menu

    // image set currently in use
    private int[] useImages;

    /**
     * 2 while the sports set is used, 1 when initializeTrials switches to the shapes set.
     */
    private int imageType = 2; // by default, init to image type 2 (sports_)
    /**
     * Number of distinct image values, passed to the generator as the upper bound of imageIdx.
     */
    private int nImages;
    private int nSounds;

    /**
     * Counted down from 4 in initializeTrials, once for each unchecked kind.
     */
    private int nModality = 4; // # of stimulus modalities used: any value from 1-4

    // score data
    private final boolean scoreFragmentOn = false;
    private Score positionScore = new Score();
    private Score soundScore = new Score();
    private Score colorScore = new Score();
    private Score imageScore = new Score();

    private final boolean applause = true;
    private final boolean boos = false;

    /**
     * Returns numEntries booleans: zeroPadding leading false values, then a shuffled run holding
     * numTrues true values. For numTrues 4, numEntries 22 and zeroPadding 2, nZeros is 16, the
     * 20-entry run is shuffled and two false values go in front, giving 22 entries. zeroPadding +
     * numTrues above numEntries makes nZeros negative and the array allocation throws.
     */
    private static boolean[] generateMatches (int numTrues, int numEntries, int zeroPadding) {
        // Ensures [numTrues] of every [numEntries] of a boolean are true, fills
        // with false elsewhere. ZeroPadding is the number of false values to
        // add at the beginning of the list.

        int nZeros = numEntries - zeroPadding - numTrues;

        // build false and true arrays and concatenate
        boolean[] falseAr = new boolean[nZeros];
        boolean[] trueAr = new boolean[numTrues];
        Arrays.fill(trueAr, true);
        boolean[] compound = new boolean[numTrues+nZeros];
        System.arraycopy(trueAr, 0, compound, 0, numTrues);
        System.arraycopy(falseAr, 0, compound, numTrues, nZeros);

        // shuffle the array
        Random rnd = new Random();
        // Fisher-Yates shuffle: each position from the end swaps with a random index in 0..i, so
        // every ordering of the run is equally likely.
        for (int i = compound.length - 1; i > 0; i--)
        {
            int index = rnd.nextInt(i + 1);
            // Simple swap
            if (index != i) {
                // The three XORs swap the two booleans without a temporary; with index equal to i
                // they would zero the entry, which the guard above prevents.
                compound[index] ^= compound[i];
                compound[i] ^= compound[index];
                compound[index] ^= compound[i];
            }
        }

        // prepend the padding
        boolean[] zp = new boolean[zeroPadding];
        // compound holds numEntries - zeroPadding entries, so the result is exactly numEntries
        // long.
        boolean[] collapsed = new boolean[compound.length+zeroPadding];
        System.arraycopy(zp, 0, collapsed, 0, zeroPadding);
        System.arraycopy(compound, 0, collapsed, zeroPadding, compound.length);

        // return padded boolean array
        return collapsed;
    }

    // use the GenerateIdx class to calculate and initialize index and match vectors
    private void calculateIdx (int nTrials, int n,
                               boolean positionSet, boolean soundSet, boolean colorSet, boolean imageSet) {

        // onCreate builds the generator from the lure preference before the first
        // initializeTrials, so this only covers a null field.
        if (generateIdx == null) // create the idx generator if not instantiated
            generateIdx = new GenerateIdx(percLure);

        // calculate stimuli to use in this block
        if (positionSet) {
            // Position has nine values, one per grid square in positions.
            if (!completelyRandom) {
                // Passes the planned match count, the block length, n, the nine squares and the
                // lure percentage to the generator.
                positionIdx = generateIdx.newIdx(nPositionMatches, nTrials, n, 9, percLure);
                // The match vector is rebuilt from the finished values rather than from a plan, so
                // it reflects whatever the generator produced.
                positionMatchVec = RunActivity.buildMatchVector(positionIdx, nTrials, n);
            } else {
                // Uniform values 1..9 with no planned matches; the null match vector is never read
                // on this path.
                positionIdx = generateIdx(null,9, true, nTrials, n);
                positionMatchVec = RunActivity.buildMatchVector(positionIdx, nTrials, n);
            }
        }
        if (soundSet) {
            if (!completelyRandom) {
                // nSounds is the length of useSounds, so sound values stay within the clips.
                soundIdx = generateIdx.newIdx(nSoundMatches, nTrials, n, nSounds, percLure);
                soundMatchVec = RunActivity.buildMatchVector(soundIdx, nTrials, n);
            } else {
                soundIdx = generateIdx(null,nSounds, true, nTrials, n);
                soundMatchVec = RunActivity.buildMatchVector(soundIdx, nTrials, n);
            }
        }
        if (colorSet) {
            if (!completelyRandom) {
                // Eight colors, matching the lengths of colors and colorInts.
                colorIdx = generateIdx.newIdx(nColorMatches, nTrials, n, 8, percLure);
                colorMatchVec = RunActivity.buildMatchVector(colorIdx, nTrials, n);
            } else {
                colorIdx = generateIdx(null,8, true, nTrials, n);
                colorMatchVec = RunActivity.buildMatchVector(colorIdx, nTrials, n);
            }
        }
        if (imageSet) {
            if (!completelyRandom) {
                // initializeTrials sets nImages to 10 or 9 for the chosen set before calling here,
                // so values fit useImages.
                imageIdx = generateIdx.newIdx(nImageMatches, nTrials, n, nImages, percLure);
                imageMatchVec = RunActivity.buildMatchVector(imageIdx, nTrials, n);
            } else {
                imageIdx = generateIdx(null, nImages, true, nTrials, n);
                imageMatchVec = RunActivity.buildMatchVector(imageIdx, nTrials, n);
            }
        }


    }

    /**
     * Shares its name with the static method generateIdx; Java reads generateIdx.newIdx as this
     * field and generateIdx(...) as the method.
     */
    private GenerateIdx generateIdx;

    /**
     * Hides the stimulus view at currPosition; a null lookup is skipped.
     */
    private void clearPrevious() {
        // clear out last appearance of square
        ImageView lastTarget = findViewById(currPosition);
        // Must run while currPosition still names the last drawn square, before initializeTrials
        // moves it back to the center.
        if (lastTarget != null)
            lastTarget.setVisibility(View.INVISIBLE);
    }

    /**
     * Static entry points used by the completion dialog's click listener.
     */
    public static void clearPreviousFromDialog (PracticeActivity activity) {
        activity.clearPrevious();
    }

    public static void initializeTrialsFromDialog (PracticeActivity activity) {
        activity.initializeTrials();
    }

    /**
     * These lint suppressions apply to the constructor that follows.
     */
    @SuppressWarnings({
            "PointlessArithmeticExpression",
            "SimplifiableIfStatement"
    })

    public PracticeActivity() {
        // Empty until onCreate and initializeTrials choose an image set.
        useImages = new int [0];
    }

    // Generates a list of 1-based stimulus values for each modality
    private static int[] generateIdx (boolean[] idxMatchVec, int length, boolean overload, int nTrials, int n)
    {
        // Values are 1-based: every path stores results in 1..length.
        int[] idx = new int[nTrials];

        // Match-driven path: a match at trial i >= n copies the value n back, the first n trials
        // draw freely, and every other trial draws from the values with the n-back value removed
        // so it cannot match by accident. idxMatchVec must then hold at least nTrials entries.
        if (!overload) {

            int head;
            int idxMax = length;
            Random rnd = new Random();
            int[] ar = RunActivity.range(1, idxMax);

            for (int i = 0; i < nTrials; i++) {
                if (idxMatchVec[i] && i >= n)
                    idx[i] = idx[i - n];
                else if (i < n)
                    idx[i] = rnd.nextInt(idxMax) + 1;
                else {
                    // remove particular value to prevent matches
                    int[] remaining = RunActivity.removeValue(ar, idx[i - n]);

                    // Picks among idxMax - 1 slots of remaining; with idxMax 9, head falls in
                    // 0..7.
                    head = rnd.nextInt(idxMax - 1);
                    idx[i] = (remaining[head]);
                }
            }

        } else {
            // Independent path: each trial draws nextInt(length) + 1, so length 9 gives values
            // 1..9 and idxMatchVec is ignored.
            Random rnd = new Random();
            int idxMax = length;
            int head;

            for (int i = 0; i < nTrials; i++)
            {head = rnd.nextInt(idxMax);
                idx[i] =  (head + 1);}
        }
        return idx;
    }


    // *** GENERAL HELPER METHODS *** //
    // for Exo player
    private MediaSource getMediaSource(int rawId) {
        //DataSpec contains data and the URI for the data required for playback
        final DataSpec dataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(rawId));
        //RawResourceDataSource - provides access to a resource in res/raw/
        final RawResourceDataSource rawResourceDataSource = new RawResourceDataSource(this);
        // The source is opened here so the URI handed to createMediaSource comes from it; a failed
        // open is only logged and the method still returns a media source.
        try {
            rawResourceDataSource.open(dataSpec);
        } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            Log.w("RawResourceDataSource", "couldNotOpen");
        }

        // Provides the already opened raw resource data source
        DataSource.Factory factory =
                new DataSource.Factory() {
                    // Returns this one already opened instance each time instead of building a new
                    // source.
                    @Override
                    public DataSource createDataSource() {
                        return rawResourceDataSource;
                    }
                };
        //A MediaSource defines the media to be played, loads the media, and from which the loaded media can be read
        return
                new ProgressiveMediaSource.Factory(factory)
                        //Returns a new ProgressiveMediaSource using the current parameters
                        .createMediaSource(rawResourceDataSource.getUri());
    }

    /**
     * Builds a new block from the checkboxes and currNBackNum; called from onCreate, the restart
     * button, the repeat choice of the completion dialog and onRestoreInstanceState. Setting iter
     * to -1 means the next nextTrial shows trial 0. The order counts: modality flags, then
     * visibility and count, then title and image set, then nTrials, and only then calculateIdx,
     * which needs nImages and nTrials.
     */
    private void initializeTrials() {
        // Initialize parameters
        iter = -1;

        // reset image set
        useImages = sports;
        // 10 for the sports set; the four-kind branch below lowers it to 9.
        nImages = useImages.length; // just number of images
        imageType = 2;


        currNBackNum = nBackNum; // get n-back value from spinner

        // decide to use position and/or sound block
        if (checkPosition !=null && checkPosition.isChecked())
            // ".isChecked" returns "true" if this box is checked
            positionOn = true;
        else {
            positionOn = false;
        }
        if (checkSound !=null && checkSound.isChecked())
            soundOn = true;
        else {
            soundOn = false;
        }
        if (checkColor != null && checkColor.isChecked())
            colorOn = true;
        else {
            colorOn = false;
        }
        if (checkImage != null && checkImage.isChecked())
            imageOn = true;
        else {
            imageOn = false;
        }

        // Counts down once for each unchecked kind, so position and sound alone give 2 and the
        // second title.
        nModality = 4;

        // observe toggle
        if (!positionOn) {
            // GONE rather than INVISIBLE lets the remaining buttons take the space.
            buttonPosition.setVisibility(View.GONE);
            nModality--;
        } else
            buttonPosition.setVisibility(View.VISIBLE);

        if (!soundOn) {
            buttonSound.setVisibility(View.GONE);
            nModality--;
        } else
            buttonSound.setVisibility(View.VISIBLE);

        if (!colorOn) {
            buttonColor.setVisibility(View.GONE);
            nModality--;
        } else
            buttonColor.setVisibility(View.VISIBLE);

        if (!imageOn) {
            buttonImage.setVisibility(View.GONE);
            nModality--;
        } else
            buttonImage.setVisibility(View.VISIBLE);

        // if no n-back types are selected, fall back to position
        if (nModality == 0) {
            // With nothing checked the block would have no stimulus, so position is switched on
            // and the user told; this is skipped while the activity is finishing.
            if (!isFinishing()) {
                // show a toast and force the position box checked
                Toast.makeText(this, getString(R.string.no_nback_type_selected), Toast.LENGTH_SHORT).show();
                if (checkPosition != null)
                    checkPosition.setChecked(true);
                nModality = 1;
                nBackType = getString(R.string.title_activity_run1);
                positionOn = true;
                buttonPosition.setVisibility(View.VISIBLE);
            }
        } else if (nModality == 1) {
            nBackType = getString(R.string.title_activity_run1);
        } else if (nModality == 2) {
            nBackType = getString(R.string.title_activity_run2);
        } else if (nModality == 3) {
            nBackType = getString(R.string.title_activity_run3);
        } else {
            // All four kinds active: smaller button text and the nine-entry shape set with
            // imageType 1.
            nBackType = getString(R.string.title_activity_run4);

            buttonPosition.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            buttonColor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            buttonImage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            buttonSound.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            imageType = 1;
            useImages = shapes;
            nImages = useImages.length;

        }
        // E.g. the type title followed by "2-Back"; updateStimuli later appends the remaining
        // count.
        setTitle(nBackType + ' ' + currNBackNum + "-Back");


        // Block length grows with n, e.g. 1-back gives 21 trials.
        nTrials = currNBackNum + 20;

        // calculate stimulus idx set
        calculateIdx(nTrials,currNBackNum,positionOn,soundOn,colorOn,imageOn);

        // initialize current position
        currPosition = positions[4]; // initialize at the center square
    }

    // *** UPDATE STIMULUS FEEDBACK METHOD *** //
    private void updateStimuli() {
        // update the visible stimulus

        if ((iter < nTrials) && (iter > -1)) {

            // update the number of remaining practice trials, and n-back value
            setTitle(nBackType + ' ' + currNBackNum + "-Back" + "   (" + (nTrials - iter - 1) + ")");

            // Runs before anything is drawn so the previous trial's tints are gone before new
            // hints go on; the title count is nTrials - iter - 1, so trial 0 of a 22-trial block
            // shows 21.
            clearFeedback(); // reset button feedback
            // update positions and sound
            if (positionOn || colorOn || imageOn) {
                ImageView lastTarget;
                // The square shown last is hidden before the new one is chosen, since position and
                // view may change.
                lastTarget = findViewById(currPosition);
                lastTarget.setVisibility(View.INVISIBLE);


                // Color without images: the old view goes back to the default-colored square so no
                // earlier color stays on it.
                if (colorOn && !imageOn)
                    lastTarget.setImageResource(colors[defaultColor]);
                // Value v selects positions[v - 1]; with position inactive the stimulus stays on
                // the square initializeTrials chose, the center.
                if (positionOn) {
                    // increment position
                    currPosition = positions[(positionIdx[iter]-1)];
                }
                if (colorOn) {
                    // increment color
                    currColor = colors[(colorIdx[iter]-1)];
                }

                // draw new target

                ImageView curTarget = findViewById(currPosition);

                if ((!colorOn) && (!imageOn))
                    curTarget.setImageResource(colors[defaultColor]);
                else if (imageOn) {
                    // Image value v selects useImages[v - 1] from the set chosen in
                    // initializeTrials.
                    currImage = useImages[(imageIdx[iter]-1)];
                    curTarget.setImageResource(currImage);

                    // set color of images
                    if (colorOn) {
                        // With color active the image is tinted by SRC_ATOP, which colors only its
                        // drawn pixels; otherwise any earlier tint is cleared.
                        curTarget.setColorFilter(ContextCompat.getColor(getBaseContext(), colorInts[colorIdx[iter] - 1]), PorterDuff.Mode.SRC_ATOP);
                    }
                    else
                        curTarget.clearColorFilter();

                } else {

                    // Color without images: the whole square drawable is swapped for the trial's
                    // color.
                    curTarget.setImageResource(currColor);
                }
                    // Shown only after its drawable and tint are set.
                    curTarget.setVisibility(View.VISIBLE);

            }

            if (soundOn && !paused) {
                // A new media source is prepared for each sound trial, and play-when-ready starts
                // it as soon as it loads.
                player.prepare(getMediaSource(useSounds[(soundIdx[iter]-1)]));
                player.setPlayWhenReady(true);
            }

            // show feedback following target intro
            if (checkHints != null && checkHints.isChecked()) {
                // Hints tint the button of each kind that matches on this trial green, and set its
                // flag so the next clearFeedback removes the tint.
                if (positionOn && (positionMatchVec[iter])) {
                    buttonPosition.getBackground().setColorFilter(0xFF00FF00,
                            PorterDuff.Mode.MULTIPLY);
                    posFeedbackOn = true;
                }
                if (soundOn && soundMatchVec[iter]) {
                    buttonSound.getBackground().setColorFilter(0xFF00FF00,
                            PorterDuff.Mode.MULTIPLY);
                    soundFeedbackOn = true;
                }
                if (colorOn && colorMatchVec[iter]) {

                    buttonColor.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
                    colorFeedbackOn = true;
                }
                if (imageOn && imageMatchVec[iter]) {

                    buttonImage.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
                    imageFeedbackOn = true;
                }
            }
        } else {
            // post completion dialog
            new AlertDialog.Builder(this)
                    .setTitle(R.string.practice_finish_dialog_title)
                    .setIcon(R.drawable.dialog_icon)
                    .setMessage(R.string.practice_finish_dialog_body)
                    .setCancelable(false)
                    .setPositiveButton(R.string.practice_finish_dialog_positive, new DialogInterface.OnClickListener() {
                        // Hides the last stimulus, then builds a new block with the current
                        // settings; this order matters because initializeTrials resets
                        // currPosition.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // repeat block
                            clearPreviousFromDialog(PracticeActivity.this);
                            initializeTrialsFromDialog(PracticeActivity.this);
                            dialog.dismiss();
                            /* User clicked OK so repeat the block. */
                        }
                    })

                    .setNegativeButton(R.string.practice_finish_dialog_negative, new DialogInterface.OnClickListener() {
                        // The dialog is not cancelable, so one of these two buttons must be used.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startActivity(new Intent(PracticeActivity.this,HomeScreen.class));
                            PracticeActivity.this.finish();
                            /* User clicked cancel */
                        }
                    })
                    .show();
        }
    }

    /**
     * Both the background tint and the text color are reset, since clicks outside a trial gray the
     * text instead of tinting.
     */
    public void clearFeedback() {
        if (posFeedbackOn && buttonPosition != null) {
           buttonPosition.getBackground().clearColorFilter();
            buttonPosition.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
            posFeedbackOn = false;
        }
        if (soundFeedbackOn && buttonSound != null) {
            buttonSound.getBackground().clearColorFilter();
            buttonSound.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
            soundFeedbackOn = false;
        }
        if (colorFeedbackOn && buttonColor != null) {
            buttonColor.getBackground().clearColorFilter();
            buttonColor.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
            colorFeedbackOn = false;
        }
        if (imageFeedbackOn && buttonImage != null) {
            buttonImage.getBackground().clearColorFilter();
            buttonImage.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
            imageFeedbackOn = false;
        }
    }

    /**
     * During an active trial with color on, the button turns green on a match and red otherwise;
     * before the first trial or after the last it grays the text. The flag is set in both cases so
     * clearFeedback resets it.
     */
    public void colorClick(View view) {
        // handle color button touch event
        if (iter >=0 && iter < nTrials && colorOn) {

            colorFeedbackOn = true;

            if (colorMatchVec[iter])
                buttonColor.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
            else
                buttonColor.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);

        } else {
            colorFeedbackOn = true;
            buttonColor.setTextColor(ContextCompat.getColor(this, R.color.grey_text));
        }

    }

    /**
     * Same rules as colorClick, checked against imageMatchVec.
     */
    public void imageClick(View view) {
        // handle image button touch event
        if (iter >=0 && iter < nTrials && imageOn) {

            imageFeedbackOn = true;

            if (imageMatchVec[iter])
                buttonImage.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
            else
                buttonImage.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);


        } else {
            imageFeedbackOn = true;
            buttonImage.setTextColor(ContextCompat.getColor(this, R.color.grey_text));
        }

    }

    /**
     * iter may reach nTrials, which makes updateStimuli show the completion dialog; further
     * presses at nTrials do nothing. The welcome dialog calls this with a null view to show trial
     * 0.
     */
    public void nextTrial(View view) {
        // handle "next" button touch event
        if (iter < nTrials) {
            iter++;
            updateStimuli();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // get rid of title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Called after requestWindowFeature, because window features must be requested before
        // content is added.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice);

        // initialize audio components
        nSounds = useSounds.length;

        // An image set is in place before initializeTrials runs.
        nImages = sports.length;
        useImages = sports;


        // Lure percentage from the default shared preferences, 20 if unset; the generator is built
        // with it.
        percLure = new WeakReference<>(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()))
                .get().getInt("lure_preference",20);
        generateIdx = new GenerateIdx(percLure);

        // grab the UI components
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Buttons and checkboxes must be looked up before initializeTrials, which reads the boxes
        // and sets button visibility.
        buttonPosition = findViewById(R.id.position_button);
        buttonColor = findViewById(R.id.color_button);
        buttonImage = findViewById(R.id.image_button);
        buttonSound = findViewById(R.id.sound_button);

        checkPosition = findViewById(R.id.practice_check_position);
        checkSound = findViewById(R.id.practice_check_sound);
        checkColor = findViewById(R.id.practice_check_color);
        checkImage = findViewById(R.id.practice_check_image);
        checkHints = findViewById(R.id.practice_check_hints);
        spinnerLevel = findViewById(R.id.practice_level);

        // set up stimulus input fields
        spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.nback_levels_str, R.layout.spinner_layout);
        // The adapter is only attached in onResume, which also replaces this dropdown layout.
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_layout);


        //sound stuff
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build();

        player = new SimpleExoPlayer.Builder(this).build();
        // The true flag lets the player manage audio focus for these media attributes.
        player.setAudioAttributes(audioAttributes,true);
        player.setVolume(volume);


        // Every callback only forwards to the interface default or does nothing, so attaching it
        // changes no behavior.
        onStateChangedListener = new Player.Listener() {
            @Override
            public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
                Player.Listener.super.onAudioAttributesChanged(audioAttributes);
            }

            @Override
            public void onAudioSessionIdChanged(int i) {
                Player.Listener.super.onAudioSessionIdChanged(i);
            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands commands) {
                Player.Listener.super.onAvailableCommandsChanged(commands);
            }

            @Override
            public void onCues(List<Cue> list) {
                Player.Listener.super.onCues(list);
            }

            @Override
            public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
                Player.Listener.super.onDeviceInfoChanged(deviceInfo);
            }

            @Override
            public void onDeviceVolumeChanged(int i, boolean b) {
                Player.Listener.super.onDeviceVolumeChanged(i, b);
            }

            @Override
            public void onEvents(Player player, Player.Events events) {
                Player.Listener.super.onEvents(player, events);
            }

            @Override
            public void onIsLoadingChanged(boolean b) {
                Player.Listener.super.onIsLoadingChanged(b);
            }

            @Override
            public void onIsPlayingChanged(boolean b) {
                Player.Listener.super.onIsPlayingChanged(b);
            }

            @Override
            public void onLoadingChanged(boolean b) {
                Player.Listener.super.onLoadingChanged(b);
            }

            @Override
            public void onMaxSeekToPreviousPositionChanged(int i) {
                Player.Listener.super.onMaxSeekToPreviousPositionChanged(i);
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int i) {
                Player.Listener.super.onMediaItemTransition(mediaItem, i);
            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
                Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
            }

            @Override
            public void onMetadata(Metadata metadata) {
                Player.Listener.super.onMetadata(metadata);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean b, int i) {
                Player.Listener.super.onPlayWhenReadyChanged(b, i);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPlaybackStateChanged(int i) {
                Player.Listener.super.onPlaybackStateChanged(i);
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int i) {
                Player.Listener.super.onPlaybackSuppressionReasonChanged(i);
            }

            @Override
            public void onPlayerError(PlaybackException e) {
                Player.Listener.super.onPlayerError(e);
            }

            @Override
            public void onPlayerErrorChanged(PlaybackException e) {
                Player.Listener.super.onPlayerErrorChanged(e);
            }

            @Override
            public void onPlayerStateChanged(boolean b, int i) {
                Player.Listener.super.onPlayerStateChanged(b, i);
            }

            @Override
            public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
                Player.Listener.super.onPlaylistMetadataChanged(mediaMetadata);
            }

            @Override
            public void onPositionDiscontinuity(int i) {
                Player.Listener.super.onPositionDiscontinuity(i);
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo positionInfo, Player.PositionInfo positionInfo1, int i) {
                Player.Listener.super.onPositionDiscontinuity(positionInfo, positionInfo1, i);
            }

            @Override
            public void onRenderedFirstFrame() {
                Player.Listener.super.onRenderedFirstFrame();
            }

            @Override
            public void onRepeatModeChanged(int i) {

            }

            @Override
            public void onSeekBackIncrementChanged(long l) {
                Player.Listener.super.onSeekBackIncrementChanged(l);
            }

            @Override
            public void onSeekForwardIncrementChanged(long l) {
                Player.Listener.super.onSeekForwardIncrementChanged(l);
            }

            @Override
            public void onSeekProcessed() {
                Player.Listener.super.onSeekProcessed();
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean b) {

            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean b) {
                Player.Listener.super.onSkipSilenceEnabledChanged(b);
            }

            @Override
            public void onStaticMetadataChanged(List<Metadata> list) {
                Player.Listener.super.onStaticMetadataChanged(list);
            }

            @Override
            public void onSurfaceSizeChanged(int i, int i1) {
                Player.Listener.super.onSurfaceSizeChanged(i, i1);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int i) {
                Player.Listener.super.onTimelineChanged(timeline, i);
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

            }

            @Override
            public void onVideoSizeChanged(int i, int i1, int i2, float v) {
                Player.Listener.super.onVideoSizeChanged(i, i1, i2, v);
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                Player.Listener.super.onVideoSizeChanged(videoSize);
            }

            @Override
            public void onVolumeChanged(float v) {
                Player.Listener.super.onVolumeChanged(v);
            }
        };

        // initialize
        initializeTrials();


        // show welcome to practice dialog box
        new AlertDialog.Builder(this)
                .setTitle(R.string.practice_welcome_dialog_title)
                .setIcon(R.drawable.dialog_icon)
                .setMessage(R.string.practice_welcome_dialog_body)
                .setCancelable(false)
                .setPositiveButton(R.string.practice_welcome_dialog_positive, new DialogInterface.OnClickListener() {
                    // iter is -1 here, so nextTrial moves it to 0 and shows the first trial.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        nextTrial(null);
                        /* User clicked OK so start the first trial */
                    }
                })

                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    // The negative button has an empty label and does nothing.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked cancel */
                    }
                })
                .show();
    }


    // *** OVERRIDDEN METHODS *** //
    @Override
    public void onDestroy() {
        // The player is released once and the field nulled, so the null checks in onPause and
        // onResume skip it afterwards.
        if (player != null) {
            player.release();
            player.removeListener(onStateChangedListener);
            player = null;
        }
        // Removes every view from the content container as the activity is destroyed.
        ViewGroup mContainer = findViewById(android.R.id.content);
        mContainer.removeAllViews();
        mContainer.destroyDrawingCache();


        ScoreDialogFragment.startIdleTicker(Looper.getMainLooper());
        super.onDestroy();
    }

    /**
     * Spinner position 0 means 1-back; onResume's setSelection also reaches here.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // set n-back value
        nBackNum = pos+1;
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }


    /**
     * Detaches the spinner adapter, stops playback and removes the listener; the paused flag stops
     * updateStimuli from starting sound until onResume.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
        if (spinnerLevel!=null)
            spinnerLevel.setAdapter(null);

        if (player != null) {
            player.setPlayWhenReady(false);
            player.removeListener(onStateChangedListener);
        }

    }

    /**
     * Android calls this after onCreate, so the block that initializeTrials built there is built
     * again with the saved modalities and n-back level, and its index and match arrays are then
     * replaced by the saved ones.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The boxes are set before initializeTrials so it reads the saved kinds rather than the
        // defaults.
        checkPosition.setChecked(savedInstanceState.getBoolean("saved_positionOn"));
        checkSound.setChecked(savedInstanceState.getBoolean("saved_soundOn"));
        checkColor.setChecked(savedInstanceState.getBoolean("saved_colorOn"));
        checkImage.setChecked(savedInstanceState.getBoolean("saved_imageOn"));
        // The saved level goes into nBackNum because initializeTrials copies that into
        // currNBackNum, which keeps nTrials the same as before.
        nBackNum = savedInstanceState.getInt("saved_currNBackNum");
        initializeTrials();
        // restore saved variables
        iter = savedInstanceState.getInt("saved_iter");
        currPosition = savedInstanceState.getInt("saved_currPosition");
        currColor = savedInstanceState.getInt("saved_currColor");
        positionMatchVec = savedInstanceState.getBooleanArray("saved_positionMatchVec");
        positionIdx = savedInstanceState.getIntArray("saved_positionIdx");
        soundMatchVec = savedInstanceState.getBooleanArray("saved_soundMatchVec");
        soundIdx = savedInstanceState.getIntArray("saved_soundIdx");
        colorMatchVec = savedInstanceState.getBooleanArray("saved_colorMatchVec");
        colorIdx = savedInstanceState.getIntArray("saved_colorIdx");
        imageMatchVec = savedInstanceState.getBooleanArray("saved_imageMatchVec");
        imageIdx = savedInstanceState.getIntArray("saved_imageIdx");
    }

    @Override
    public void onResume() {

        super.onResume();
        // Lets updateStimuli play sound again.
        paused = false;

        // The spinner adapter and its listener are attached here, not in onCreate, because onPause
        // removes the adapter. The chosen level is selected again, as removing the adapter drops it.
        if (spinnerLevel != null && spinnerAdapter != null) {
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerLevel.setAdapter(spinnerAdapter);
            spinnerLevel.setSelection(nBackNum - 1);
            spinnerLevel.setOnItemSelectedListener(this);
        }

        // Reattaches the listener that onPause removed.
        if (player != null && onStateChangedListener != null)
            player.addListener(onStateChangedListener);
    }


    /**
     * currNBackNum is saved rather than nBackNum, so the rebuilt block has the level its saved
     * arrays were made for, even if the spinner changed.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save active variables when activity is called
        savedInstanceState.putInt("saved_iter", iter);
        savedInstanceState.putInt("saved_currPosition",currPosition);
        savedInstanceState.putInt("saved_currColor",currColor);
        savedInstanceState.putInt("saved_currNBackNum",currNBackNum);
        savedInstanceState.putBoolean("saved_positionOn",positionOn);
        savedInstanceState.putBoolean("saved_soundOn",soundOn);
        savedInstanceState.putBoolean("saved_colorOn",colorOn);
        savedInstanceState.putBoolean("saved_imageOn",imageOn);
        // count variables
        savedInstanceState.putBooleanArray("saved_positionMatchVec",positionMatchVec);
        savedInstanceState.putIntArray("saved_positionIdx",positionIdx);
        savedInstanceState.putBooleanArray("saved_soundMatchVec",soundMatchVec);
        savedInstanceState.putIntArray("saved_soundIdx",soundIdx);
        savedInstanceState.putBooleanArray("saved_colorMatchVec",colorMatchVec);
        savedInstanceState.putIntArray("saved_colorIdx",colorIdx);
        savedInstanceState.putBooleanArray("saved_imageMatchVec",imageMatchVec);
        savedInstanceState.putIntArray("saved_imageIdx",imageIdx);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Unlike the other answer buttons it has no outside-trial branch, so a click before the first
     * or after the last trial changes nothing.
     */
    public void positionClick(View view) {
        // handle position button touch event
        if (iter >=0 && iter < nTrials && positionOn) {

            posFeedbackOn = true;

            if (positionMatchVec[iter]) {
                buttonPosition.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
            } else
                buttonPosition.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);

        }

    }

    /**
     * Never goes below trial 0; stepping back redraws that trial and plays its sound again.
     */
    public void previousTrial(View view) {
        // handle back button touch event
        if (iter > 0) {
            iter--;

            updateStimuli();
        }
    }

    /**
     * clearPrevious must run before initializeTrials, which moves currPosition back to the center
     * and would leave the old square visible.
     */
    public void restartTrials(View view) {
        clearFeedback();
        clearPrevious();
        initializeTrials();
    }


    /**
     * Same rules as colorClick, checked against soundMatchVec.
     */
    public void soundClick(View view) {
        // handle sound button touch event


        if (iter >=0 && iter < nTrials && soundOn) {
            soundFeedbackOn = true;

            if (soundMatchVec[iter])
                buttonSound.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
            else
                buttonSound.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);

        } else {
            soundFeedbackOn = true;
            buttonSound.setTextColor(ContextCompat.getColor(this, R.color.grey_text));
        }
    }
}
