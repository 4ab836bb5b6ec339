/*
 * Runs a timed n-back memory session on one screen: up to four stimulus streams (grid position,
 * spoken sound, square color and picture) are generated as 1-based index sequences, shown one
 * trial at a time, and compared with the user's button presses. onCreate reads preferences and the
 * stored level, builds the sequences and the audio player. onResume then starts an optional
 * three-second countdown and a TrialRunner task, which holds a weak reference to this activity;
 * the activity implements that runner's refreshUI callbacks. At the end, calculateScoresDisplay
 * scores each active stream, merges their advance and fallback flags into static fields, and shows
 * a ScoreDialogFragment whose buttons lead to adjustLevel, startNewSession or finishing. Results
 * go to a local content provider in standard and fast modes, to a Firebase high-score tree for
 * premium users and to Firebase Analytics, and non-premium users may get an interstitial ad when
 * leaving.
 */
package science.eal.n_backmemorytraining;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Serves as the callback target for three interfaces: the trial runner, the score dialog's buttons
 * and the countdown timer. Most of its fields are shared session state that these callbacks read
 * and write in turn.
 */
public class RunActivity extends AppCompatActivity implements TrialRunner.refreshUI, ScoreDialogFragment.ScoreDialogClicks, MyCountDownTimer.updateTimer {

    /**
     * Lowest score among the active streams in the last scored session; displayResults compares it
     * with both thresholds to pick the middle result title.
     */
    private double minScore;
    /**
     * Sequence generator built with the lure percentage, created in onCreate or lazily by
     * calculateIdx.
     */
    private GenerateIdx generateIdx;
    /**
     * Held weakly, so code that reads it checks for a cleared reference or rebuilds it; onDestroy
     * clears it.
     */
    private WeakReference<SharedPreferences> prefRef;
    /**
     * Used for provider writes; when the field is null, the writes call getContentResolver()
     * directly.
     */
    private WeakReference<ContentResolver> resolverRef;
    /**
     * Static, so one request is shared by every instance; initializeInterstitial rebuilds it and
     * onDestroy sets it to null.
     */
    private static AdRequest adRequest;
    private Player.Listener onStateChangedListener;
    /**
     * Static slot holding at most one loaded interstitial; the load callbacks empty it once the ad
     * is shown, dismissed or fails to show, so each loaded ad is offered once.
     */
    private static InterstitialAd mInterstitialAd;
    /**
     * True only on API level 26 exactly, where initializeInterstitial loads no ad at all.
     */
    private boolean isOreo8pt0 = false;
    /**
     * Mirrors the "count_down" preference; when true, a session starts with a three-tick countdown
     * instead of the runner.
     */
    private boolean countDownTimer = false;
    /**
     * True from the start of the countdown until timerFinish; the four click handlers ignore
     * presses while it and countDownTimer are both set.
     */
    private boolean timerRunning = false;
    /**
     * Counts countdown ticks so timerTick can show 3, 2 and 1 in order; timerFinish resets it for
     * the next countdown.
     */
    private int tickCounter = 0;
    /**
     * Each sound set is a list of raw audio resources picked by the "sound_type" preference; a
     * trial plays useSounds[soundIdx[i] - 1], so a set's length is the number of distinct sounds.
     */
    private static final int[] lettersFemale1 = {
            R.raw.letter_f1_c, R.raw.letter_f1_h, R.raw.letter_f1_k, R.raw.letter_f1_l,
            R.raw.letter_f1_q, R.raw.letter_f1_r, R.raw.letter_f1_s, R.raw.letter_f1_t};
    private static final int[] lettersFemale2 = {
            R.raw.letter_f2_h, R.raw.letter_f2_j, R.raw.letter_f2_k, R.raw.letter_f2_l,
            R.raw.letter_f2_q, R.raw.letter_f2_r, R.raw.letter_f2_s, R.raw.letter_f2_t};
    private static final int[] numbersFemale = {
            R.raw.number_f_0, R.raw.number_f_1, R.raw.number_f_2, R.raw.number_f_3, R.raw.number_f_4,
            R.raw.number_f_5, R.raw.number_f_6, R.raw.number_f_7, R.raw.number_f_8, R.raw.number_f_9};
    private static final int[] numbersMale = {
            R.raw.number_m_0, R.raw.number_m_1, R.raw.number_m_2, R.raw.number_m_3, R.raw.number_m_4,
            R.raw.number_m_5, R.raw.number_m_6, R.raw.number_m_7, R.raw.number_m_8, R.raw.number_m_9};
    /**
     * Eight tones, so choosing this set makes nSounds 8 and sound indices run from 1 to 8.
     */
    private static final int[] pianoTones = {
            R.raw.piano_a4, R.raw.piano_b4, R.raw.piano_c4, R.raw.piano_c5, R.raw.piano_d4,
            R.raw.piano_e4, R.raw.piano_f4, R.raw.piano_g4};
    /**
     * Grid cell view ids; a position index p (1..9) shows in positions[p - 1], and positions[4] is
     * the centre cell, which is used when the position stream is off.
     */
    private static final int[] positions = {R.id.square_1_1, R.id.square_2_1, R.id.square_3_1,
            R.id.square_1_2, R.id.square_2_2, R.id.square_3_2, R.id.square_1_3, R.id.square_2_3, R.id.square_3_3};
    /**
     * Eight colored square drawables used for any theme other than 2; the index of each entry
     * matches colorInts1.
     */
    private static final int[] colors1 = {
            R.drawable.spr_square_blue, R.drawable.spr_square_cyan, R.drawable.spr_square_green, R.drawable.spr_square_grey,
            R.drawable.spr_square_magenta, R.drawable.spr_square_red, R.drawable.spr_square_white, R.drawable.spr_square_yellow
    };
    /**
     * The same squares as colors1 without the white one, seven entries in all; theme 2 pairs it
     * with a white background and sets nColors to 7.
     */
    private static final int[] colors2 = {
            R.drawable.spr_square_blue, R.drawable.spr_square_cyan, R.drawable.spr_square_green, R.drawable.spr_square_grey,
            R.drawable.spr_square_magenta, R.drawable.spr_square_red, R.drawable.spr_square_yellow
    };
    /**
     * Color resources in the same order as colors1, so one index gives both the square drawable
     * and the tint applied to a picture.
     */
    private static final int[] colorInts1 = {
            R.color.shape_blue, R.color.shape_cyan, R.color.shape_green, R.color.shape_grey,
            R.color.shape_magenta, R.color.shape_red, R.color.shape_white, R.color.shape_yellow
    };
    private static final int[] colorInts2 = {
            R.color.shape_blue, R.color.shape_cyan, R.color.shape_green, R.color.shape_grey,
            R.color.shape_magenta, R.color.shape_red, R.color.shape_yellow
    };
    /**
     * Nine shape drawables for image type 1; adjustStimuli tints them with the default color when
     * the color stream is off.
     */
    private static final int[] shapes = {
            R.drawable.spr_square_white,
            R.drawable.shape_circle_medium,
            R.drawable.shape_diamond_medium,
            R.drawable.shape_heart_medium,
            R.drawable.shape_hexagon_medium,
            R.drawable.shape_octagon_medium,
            R.drawable.shape_star_medium,
            R.drawable.shape_triangle_medium,
            R.drawable.shape_oval_medium
    };
    /**
     * Ten drawables for image type 2, making nImages 10.
     */
    private static final int[] sports = {
            R.drawable.sports_badminton_medium,
            R.drawable.sports_baseball_medium,
            R.drawable.sports_bowling_medium,
            R.drawable.sports_football_medium,
            R.drawable.sports_hockey_medium,
            R.drawable.sports_pingpong_medium,
            R.drawable.sports_pool_medium,
            R.drawable.sports_soccer_medium,
            R.drawable.sports_tennis_medium,
            R.drawable.sports_volleyball_medium
    };
    /**
     * Fourteen drawables for image type 3, making nImages 14.
     */
    private static final int[] flags = {
            R.drawable.flags_bhutan,
            R.drawable.flags_brazil,
            R.drawable.flags_canada,
            R.drawable.flags_china,
            R.drawable.flags_england,
            R.drawable.flags_greece,
            R.drawable.flags_india,
            R.drawable.flags_ireland,
            R.drawable.flags_japan,
            R.drawable.flags_mexico,
            R.drawable.flags_russia,
            R.drawable.flags_sk,
            R.drawable.flags_swiss,
            R.drawable.flags_usa
    };
    /**
     * Labels for analytics, indexed by nModality - 1, so nModality must be between 1 and 4 when
     * they are read.
     */
    private static final String[] nBackTypes = {
            "Single", "Dual", "Tri", "Quad"
    };
    /**
     * Labels for analytics, indexed by mode - 1, so mode is expected to be 1, 2 or 3.
     */
    private static final String[] nBackModes = {
            "Standard", "Fast", "Manual"
    };
    private Button buttonImage, buttonColor, buttonPosition, buttonSound;
    /**
     * Each match vector has nTrials entries; entry i is true when trial i repeats the stimulus
     * from trial i - nBackNum. Each user vector has the same length and records whether that
     * stream's button was pressed during trial i.
     */
    private boolean[] positionMatchVec, userPositionMatchVec, soundMatchVec, userSoundMatchVec,
            colorMatchVec, userColorMatchVec, imageMatchVec, userImageMatchVec;
    /**
     * The index arrays hold 1-based stimulus numbers, one per trial; colors and colorInts point at
     * the theme's drawable and tint lists.
     */
    private int[] positionIdx, soundIdx, colorIdx, imageIdx, colors, colorInts = new int[0];
    private int[] useSounds = new int[0], useImages = new int[0];
    /**
     * iter is the current trial; playResult is -2 (drop a level), -1 (grace), 0 (stay) or 2
     * (advance), and adjustLevel acts on it before resetting it.
     */
    private int iter = 0, currPosition = R.id.square_2_2, currColor, currImage, playResult = 0;
    /**
     * nColors is 8 or 7 depending on theme; mode is 1 to 3; nModality counts the active streams
     * and selects the title and analytics label.
     */
    private int nImages, nSounds, nColors = 8, recordsTable, defaultColor, mode, nModality = 4, nTrials,
            theme, imageType, nBackNum;
    private String config_app_bar_color;
    /**
     * Fractions between 0 and 1, converted from the percentage preferences in parsePreferences.
     */
    private double advanceThresh, fallbackThresh;
    private static boolean doAdvance = true; //default to true so checking (.and.) works for turning off modality
    private static boolean doFallback = false; //default to false so checking (.and.) works for turning off modality
    /**
     * scoreFragmentOn stops onResume from restarting trials while the score dialog is up; the four
     * *FeedbackOn flags mark which response buttons are currently tinted so clearFeedback can
     * reset just those.
     */
    private boolean imageOn, colorOn, soundOn, positionOn, completelyRandom, showRemaining, paused,
            boos, applause, landscapeMode, scoreFragmentOn = false, gracePeriod = false, posFeedbackOn, colorFeedbackOn,
            soundFeedbackOn, imageFeedbackOn, realTimeFeedbackIncorrect, realTimeFeedbackMissed;
    private float volume;
    private TextView countDown;
    /**
     * Each Score is passed into calculateScore, which fills it and returns the same object.
     */
    private Score positionScore = new Score(), soundScore = new Score(), colorScore = new Score(), imageScore = new Score();
    private SimpleExoPlayer player;
    private TrialRunner trialRunner;
    // Firebase instance variables
    private FirebaseAnalytics mFirebaseAnalytics;


    private DatabaseReference mHighScoresRef;

    /**
     * percLure defaults to 20 and is raised to at least 20 in standard and fast modes; the
     * n*Matches fields are the target match counts per stream.
     */
    private int percLure = 20, nPositionMatches, nSoundMatches, nColorMatches, nImageMatches;
    /**
     * Trial duration in milliseconds, handed to every TrialRunner.
     */
    private long trialTime1;
    private String nBackType;




    /**
     * Applies the outcome stored in playResult: 2 raises the level by one, -2 lowers it by one,
     * and -1 or 0 leave it. For example, at level 3 with playResult 2 the level becomes 4, the
     * title reads "... 4-Back" and, in standard or fast mode, nTrials becomes 28.
     */
    private void adjustLevel() {
        boolean doAdjust = false;

        if (playResult == 2) {
            nBackNum += 1;
            doAdjust = true;
        } else if (playResult == -2) {
            nBackNum -= 1;
            doAdjust = true;
        }

        if (doAdjust) {
            setTitle(nBackType + " " + nBackNum + "-Back");

            // Standard and fast modes recompute the trial count and save the level in the provider
            // row chosen by HomeScreen.selectionArgs; manual mode keeps nTrials and stores the
            // level in preferences.
            if (mode < 3) {
                nTrials = 20 + (nBackNum * 2);
                // update database
                ContentValues values = new ContentValues();
                if (mode == HomeScreen.STANDARD_MODE) {
                    values.put("n_back_level_standard", nBackNum);
                } else if (mode == HomeScreen.FAST_MODE) {
                    values.put("n_back_level_fast", nBackNum);
                }
                // Only the field is null-checked here; the reference it holds is used as returned.
                if (resolverRef != null) {
                    resolverRef.get().update(
                            UserDataContract.ManualEntry.CONTENT_URI,
                            values,
                            "_id=?",
                            HomeScreen.selectionArgs
                    );
                } else {
                    getContentResolver().update(
                            UserDataContract.ManualEntry.CONTENT_URI,
                            values,
                            "_id=?",
                            HomeScreen.selectionArgs
                    );
                }
            } else {
                // Stored as a string because parsePreferences reads "nback_level" with getString
                // and parses it.
                if (prefRef != null && prefRef.get() != null) {
                    prefRef.get().edit().putString("nback_level", String.valueOf(nBackNum)).apply();
                }
            }
        }

        // Clearing the result means a later call, such as negativeClick after positiveClick,
        // cannot move the level twice for one session.
        playResult = 0;
    }

    /**
     * Averages only the scores that are not -1, which marks a stream without a score. For 0.9, -1,
     * 0.8 and -1 the sum is 1.7 over 2 values, giving 0.85; with all four at -1, n stays 0 and the
     * division gives NaN.
     */
    private double averageScores(double positionScoreAvg, double soundScoreAvg, double colorScoreAvg, double imageScoreAvg) {
        double sum = 0;
        int n = 0;

        if (positionScoreAvg != -1) {
            sum += positionScoreAvg;
            n += 1;
        }

        if (soundScoreAvg != -1) {
            sum += soundScoreAvg;
            n += 1;
        }

        if (colorScoreAvg != -1) {
            sum += colorScoreAvg;
            n += 1;
        }

        if (imageScoreAvg != -1) {
            sum += imageScoreAvg;
            n += 1;
        }

        return (sum / n);
    }

    /**
     * Builds fresh index sequences and match vectors for a new session. The position sequence is
     * always built, even when that stream is off, because adjustStimuli uses positionIdx as its
     * null check and bound for every stream.
     */
    private void calculateIdx(int nTrials, int nBackNum, boolean positionOn, boolean soundOn, boolean colorOn, boolean imageOn) {
        if (generateIdx == null) {
            generateIdx = new GenerateIdx(percLure);
        }

        // Upper bound on generator attempts per stream; if no attempt reports success, the last
        // attempt's sequence is kept.
        int maxIter = 30;

        if (!completelyRandom) {
            boolean collisionFree = false;
            int tries = 0; //ensure we don't get stuck in infinite loop
            while (!collisionFree && tries < maxIter) {
                positionIdx = generateIdx.newIdx(nPositionMatches, nTrials, nBackNum, 9, percLure); //9 positions
                collisionFree = generateIdx.wasSuccess();
                tries += 1;
            }
            // The match vector is derived from the generated indices rather than from the target
            // count, so it also marks any repeat the generator produced by chance.
            positionMatchVec = buildMatchVector(positionIdx, nTrials, nBackNum);
        } else {
            // Completely random mode draws each trial independently, so the number of matches is
            // whatever chance gives; calculateScore recounts it for that reason.
            positionIdx = generateIdx(null, 9, true, nTrials, nBackNum);
            positionMatchVec = buildMatchVector(positionIdx, nTrials, nBackNum);
        }
        // A new all-false vector for each session, so presses from an earlier session never count.
        userPositionMatchVec = new boolean[positionMatchVec.length];

        // Streams that are off keep whatever arrays they had before; only active streams are read
        // later.
        if (soundOn) {
            if (!completelyRandom) {
                boolean collisionFree = false;
                int tries = 0; //ensure we don't get stuck in infinite loop
                while (!collisionFree && tries < maxIter) {
                    soundIdx = generateIdx.newIdx(nSoundMatches, nTrials, nBackNum, nSounds, percLure);
                    collisionFree = generateIdx.wasSuccess();
                    tries += 1;
                }
                soundMatchVec = buildMatchVector(soundIdx, nTrials, nBackNum);
            } else {
                soundIdx = generateIdx(null, nSounds, true, nTrials, nBackNum);
                soundMatchVec = buildMatchVector(soundIdx, nTrials, nBackNum);
            }
            userSoundMatchVec = new boolean[soundMatchVec.length];
        }

        if (colorOn) {
            if (!completelyRandom) {
                boolean collisionFree = false;
                int tries = 0; //ensure we don't get stuck in infinite loop
                while (!collisionFree && tries < maxIter) {
                    colorIdx = generateIdx.newIdx(nColorMatches, nTrials, nBackNum, nColors, percLure);
                    collisionFree = generateIdx.wasSuccess();
                    tries += 1;
                }
                colorMatchVec = buildMatchVector(colorIdx, nTrials, nBackNum);
            } else {
                colorIdx = generateIdx(null, nColors, true, nTrials, nBackNum);
                colorMatchVec = buildMatchVector(colorIdx, nTrials, nBackNum);
            }
            userColorMatchVec = new boolean[colorMatchVec.length];
        }

        if (imageOn) {
            if (!completelyRandom) {
                boolean collisionFree = false;
                int tries = 0; //ensure we don't get stuck in infinite loop
                while (!collisionFree && tries < maxIter) {
                    imageIdx = generateIdx.newIdx(nImageMatches, nTrials, nBackNum, nImages, percLure);
                    collisionFree = generateIdx.wasSuccess();
                    tries += 1;
                }
                imageMatchVec = buildMatchVector(imageIdx, nTrials, nBackNum);
            } else {
                imageIdx = generateIdx(null, nImages, true, nTrials, nBackNum);
                imageMatchVec = buildMatchVector(imageIdx, nTrials, nBackNum);
            }
            userImageMatchVec = new boolean[imageMatchVec.length];
        }
    }

    /**
     * Scores one stream from its true and pressed vectors. Hits are presses on real matches and
     * false alarms are presses on non-matches; both become rates, and these are combined into a
     * value near 0.5 for chance performance and higher for better discrimination. The result is
     * rounded, and the advance and fallback flags are set from the two thresholds.
     */
    private Score calculateScore(Score score, boolean[] idxMatchVec, boolean[] userMatchVec, int nIdxMatches, int nTrials) {
        int hits = 0;
        int falseAlarms = 0;
        score.setOn(true);

        if (idxMatchVec != null && userMatchVec != null) {
            for (int i = 0; i < nTrials; i++) {
                // Length checks keep a vector shorter than nTrials, such as one restored from
                // saved state, from throwing; positions past its end count as neither hit nor
                // false alarm.
                if (i < idxMatchVec.length && i < userMatchVec.length && idxMatchVec[i] && userMatchVec[i]) {
                    hits += 1;
                } else if (i < idxMatchVec.length && i < userMatchVec.length && !idxMatchVec[i] && userMatchVec[i]) {
                    falseAlarms += 1;
                }
            }

            // With random sequences the configured match count does not apply, so the true matches
            // are counted from the match vector.
            if (completelyRandom) {
                nIdxMatches = 0;
                for (int i = 0; i < nTrials; i++) {
                    if (idxMatchVec[i])
                        nIdxMatches += 1;
                }
            }
        }

        // Hit rate is hits over real matches and false-alarm rate is false alarms over non-match
        // trials; for 24 trials with 4 matches, 4 hits and 2 false alarms give 1.0 and 2/20 = 0.1.
        double hitPerc = (double) hits / (double) nIdxMatches;
        double faPerc = (double) falseAlarms / (double) (nTrials - nIdxMatches);

        double hMinusFa = hitPerc - faPerc;
        // Adds the squared difference with the sign that Double.compare gives: 0.9 becomes 0.9 +
        // 0.81 = 1.71. The denominator is then 4 × 1.0 − 4 × 1.0 × 0.1 = 3.6, so the score is 1.71
        // / 3.6 + 0.5 = 0.975.
        hMinusFa = hMinusFa + Double.compare(hMinusFa, 0) * hMinusFa * hMinusFa;
        double denom = 4 * (Math.max(hitPerc, faPerc)) - 4 * hitPerc * faPerc;

        double scoreOrig = hMinusFa / denom + 0.5;

        // A US-locale formatter always writes "." as the decimal separator, which
        // Double.parseDouble needs to read the rounded text back.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        formatter.applyPattern("#.###"); //round score to 3 decimal places
        double scoreRounded = Double.parseDouble(formatter.format(scoreOrig));

        scoreRounded = Double.isNaN(scoreRounded) ? 0 : scoreRounded; //divide by 0 conditions

        score.setHits(hitPerc);
        score.setFalseAlarms(faPerc);
        score.setScore(scoreRounded);
        // A score at or above advanceThresh advances, while one at or below fallbackThresh falls
        // back and never advances. With 0.90 and 0.75, the score 0.975 advances, 0.8 does neither
        // and 0.7 falls back.
        score.setAdvance(score.getScore() >= advanceThresh);
        if (score.getScore() <= fallbackThresh) {
            score.setFallback(true);
            score.setAdvance(false);
        } else {
            score.setFallback(false);
        }

        return score;
    }

    /**
     * Averages the active streams' scores, turns the average into a level-weighted value and
     * writes it under high_scores/standard or high_scores/fast for the signed-in user, but only if
     * this beats their listed score. positionScoreAvg doubles as the running sum and is zeroed
     * first when position is off.
     */
    private void checkWriteTrialtoFirebase(double positionScoreAvg, double soundScoreAvg, double colorScoreAvg, double imageScoreAvg) {
        int n = 0;
        if (positionOn) {
            n += 1;
        } else
            positionScoreAvg = 0;

        if (soundOn) {
            positionScoreAvg += soundScoreAvg;
            n += 1;
        }

        if (colorOn) {
            positionScoreAvg += colorScoreAvg;
            n += 1;
        }

        if (imageOn) {
            positionScoreAvg += imageScoreAvg;
            n += 1;
        }

        double avgScoreOrig = positionScoreAvg / n;
        // The same weighting as weightScore: an average of 0.975 at level 3 gives (0.475 × 2) +
        // 2.5 = 3.45, so each level adds one point and a session's accuracy moves it within about
        // plus or minus one.
        double avgScoreWeighted = (avgScoreOrig - 0.5) * 2 + (nBackNum - 0.5);


        if (!isFinishing()) {
            ArrayList<HighScore> highScores = RecordsFragment.getArrayList(mode, recordsTable);

            // onDestroy clears this reference, so it is fetched again if needed.
            if (mHighScoresRef == null) {
                mHighScoresRef = FirebaseDatabase.getInstance().getReference().child("high_scores");
            }

            // Fills the shared user from Firebase Auth when HomeScreen has not set it; with nobody
            // signed in it stays null and only a warning is logged.
            if (HomeScreen.user == null) {
                HomeScreen.user = FirebaseAuth.getInstance().getCurrentUser();
            }

            if (HomeScreen.userData != null && !isFinishing()) {
                if (HomeScreen.user != null) {
                    HighScore highScore = new HighScore(HomeScreen.user.getUid(), avgScoreWeighted, HomeScreen.userData.getDisplayName(), HomeScreen.userData.getGender(), HomeScreen.userData.getBirthDate(), HomeScreen.userData.getCity(), HomeScreen.userData.getCountry());
                    if (mode == HomeScreen.STANDARD_MODE) {
                        // An empty or missing table makes isUserInDatabase return 0, so the first
                        // score is written. 0 (user absent) and 2 (higher score) write.
                        int userInDatabase = isUserInDatabase(highScores, avgScoreWeighted, HomeScreen.user.getUid());
                        if (userInDatabase == 2 || userInDatabase == 0) {//not in db or new score is better than previous
                            mHighScoresRef.child("standard").child("table_" + recordsTable).child(HomeScreen.user.getUid()).setValue(highScore);
                        } else if (userInDatabase == 1) {//previous better scores, do nothing
                            Log.w("RunActivity", "PREVIOUS *HIGHER* SCORE");
                        }
                    } else if (mode == HomeScreen.FAST_MODE) {
                        // Fast mode writes on the same codes as standard mode and ignores code 1
                        // without logging.
                        int userInDatabase = isUserInDatabase(highScores, avgScoreWeighted, HomeScreen.user.getUid());
                        if (userInDatabase == 2 || userInDatabase == 0) {//not in db or better score
                            mHighScoresRef.child("fast").child("table_" + recordsTable).child(HomeScreen.user.getUid()).setValue(highScore);
                        }
                    }
                    highScores.clear();
                } else {
                    Log.w("RunActivity-1356", "User=NULL");
                }
            }
        }
    }

    /**
     * Chooses the result code and the dialog title, plays applause or boos if those preferences
     * are on, and shows the score dialog with the four Score objects.
     */
    private void displayResults(boolean doAdvance, boolean doFallback) {

        // The player is rebuilt if it is missing so the result sound can still play.
        if (!isFinishing() && player == null) {
            initializeMediaPlayer();
        }

        int title = 0;

        // Grace is tested before fallback, so a session that uses up the grace period gets the
        // grace title and no boo, and the level stays.
        if (!doAdvance && gracePeriod && nBackNum > 1) {
            playResult = -1; //allow grace period, don't lower level
        } else if (!doAdvance && doFallback && nBackNum > 1) { //fallback to lower level
            if (nBackNum != 1)
                playResult = -2; //fallback: play boo sound
            if (boos && player != null) {
                player.setMediaSource(getMediaSource(R.raw.boo));
                player.prepare();
                player.setPlayWhenReady(true);
            }
        } else if (!doAdvance) {
            playResult = 0; //no fallback, no advance, do nothing
        } else {
            playResult = 2; //doAdvance, play applause
            if (applause && player != null) {
                player.setMediaSource(getMediaSource(R.raw.applause));
                player.prepare();
                player.setPlayWhenReady(true);
            }
        }

        if (playResult == -2) {
            title = R.string.score_msg_worst;
        } else if (playResult == -1) {
            title = R.string.score_msg_grace;
        } else if (playResult == 0) {
            // For a session that neither advances nor falls back, compares how far the lowest
            // score is below the advance threshold with how far it is above the fallback
            // threshold. With 0.90, 0.75 and a minimum of 0.85, the gaps are 0.05 and 0.10, so
            // medium2 is chosen.
            title = ((advanceThresh - minScore) < (minScore - fallbackThresh)) ? R.string.score_msg_medium2 : R.string.score_msg_medium1;
        } else if (playResult == 2) {
            title = R.string.score_msg_best;
        }

        // Set before the dialog appears so that onResume, which may run while it is shown, does
        // not start a new run.
        scoreFragmentOn = true;

        // Create an instance of the dialog fragment and show it
        ScoreDialogFragment dialog = ScoreDialogFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putParcelable("scorePosition", positionScore);
        bundle.putParcelable("scoreSound", soundScore);
        bundle.putParcelable("scoreColor", colorScore);
        bundle.putParcelable("scoreImage", imageScore);

        bundle.putInt("title", title);
        bundle.putInt("play_result", playResult);
        bundle.putBoolean("landscape_mode", landscapeMode);
        // True for every result except 0, which is the "stay at this level" case.
        bundle.putBoolean("concatenate_strings", playResult != 0);
        bundle.putInt("nback_level", nBackNum);

        dialog.setArguments(bundle);

        // Not cancelable, so the dialog is left only through its buttons, which call
        // negativeClick, neutralClick or positiveClick.
        if (!isFinishing()) {
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), "dialog");
        } else {
            if (trialRunner != null) {
                trialRunner.cleanup();
            }
        }
    }

    /**
     * Linear scan that returns true on the first equal element and false for an empty array.
     */
    public static boolean containsValue(int[] values, int value) {
        for (int integer : values) {
            if (integer == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a sequence of values from 1 to nPositions for nTrials trials. In planned mode, trials
     * marked as matches copy the value from nBackNum trials back, the first nBackNum trials are
     * random, and the other trials draw from every value except the one nBackNum back, so no
     * unplanned match appears. This file calls it only with a null vector and completelyRandom set
     * to true.
     */
    private static int[] generateIdx(boolean[] idxMatchVec, int nPositions, boolean completelyRandom, int nTrials, int nBackNum) {
        Random rand = new Random();
        int i, idx;
        int[] vec = new int[nTrials];


        if (!completelyRandom) {
            idx = 0;
            // The candidate values 1..nPositions, e.g. {1, ..., 9} for the grid.
            int[] availIdx = range(1, nPositions);
            for (i = 0; i < nTrials; i++) {
                // The match test comes first so a planned match always copies; trials before
                // nBackNum have nothing to compare against.
                if (idxMatchVec[i] && i >= nBackNum) { //get existing match
                    vec[i] = vec[i - nBackNum];
                } else if (i < nBackNum) { //warm up trials, no chance of match
                    vec[i] = rand.nextInt(nPositions) + 1; //add one 0:8==>1:9
                } else if (i >= nBackNum && idxMatchVec != null && !idxMatchVec[i]) {

                    //remove nBack match
                    int nBackMatch = vec[i - nBackNum];
                    int[] tempIdx = removeValue(availIdx, nBackMatch);
                    int[] newIdx = null;

                    if (tempIdx != null) {
                        newIdx = new int[tempIdx.length];
                        newIdx = tempIdx.clone();
                    }
                    if (newIdx != null) {
                        // The bound nPositions − 1 equals the reduced array's length whenever the
                        // removed value lay in 1..nPositions, so the index stays in range.
                        idx = rand.nextInt(nPositions - 1);
                    }

                    if (newIdx != null) {
                        vec[i] = newIdx[idx];
                    }
                }
            }
        } else {
            for (i = 0; i < nTrials; i++) {
                vec[i] = rand.nextInt(nPositions) + 1; //add one 0:8==>1:9
            }
        }


        return vec;
    }

    /**
     * Builds a one-item progressive media source for a raw audio resource. The data source is
     * opened first, so its uri is set before it is handed to the factory; if opening fails, only a
     * warning is logged.
     */
    private MediaSource getMediaSource(int rawFileInt) {
        DataSpec dataSpec =
                new DataSpec(RawResourceDataSource.buildRawResourceUri(rawFileInt));

        final RawResourceDataSource dataSource = new RawResourceDataSource(this);
        try {
            dataSource.open(dataSpec);
        } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            Log.w("RawResourceDataSource", "couldNotOpen");
        }

        // The factory returns the same already-open data source on every call instead of creating
        // a new one.
        DataSource.Factory factory =
                new DataSource.Factory() {
                    @NonNull
                    @Override
                    public RawResourceDataSource createDataSource() {
                        return dataSource;
                    }

                };

        //noinspection ConstantConditions
        return new ProgressiveMediaSource.Factory(factory).createMediaSource(dataSource.getUri());

    }

    /**
     * Single streams map to 1–4 (position, sound, color, image), pairs to 5–10, triples to 11–14
     * and all four to 15. For example, position plus sound gives 5 and sound, color and image
     * gives 14.
     */
    public static int getRecordsTableNum(boolean positionOn, boolean soundOn, boolean colorOn, boolean imageOn) {

        //maps each combination of selected modalities to its records table number, 0 if none selected
        return (
                !positionOn & !soundOn & !colorOn &  imageOn) ? 4 :
                (!positionOn & !soundOn &  colorOn & !imageOn) ? 3 :
                (!positionOn &  soundOn & !colorOn & !imageOn) ? 2 :
                ( positionOn & !soundOn & !colorOn & !imageOn) ? 1 :
                ( positionOn &  soundOn & !colorOn & !imageOn) ? 5 :
                (!positionOn &  soundOn &  colorOn &  imageOn) ? 14 :
                ( positionOn & !soundOn &  colorOn &  imageOn) ? 13 :
                ( positionOn &  soundOn & !colorOn &  imageOn) ? 12 :
                ( positionOn &  soundOn &  colorOn & !imageOn) ? 11 :
                (!positionOn & !soundOn &  colorOn &  imageOn) ? 7 :
                ( positionOn & !soundOn & !colorOn &  imageOn) ? 8 :
                ( positionOn & !soundOn &  colorOn & !imageOn) ? 9 :
                (!positionOn &  soundOn & !colorOn &  imageOn) ? 10 :
                (!positionOn &  soundOn &  colorOn & !imageOn) ? 6 :
                ( positionOn &  soundOn &  colorOn &  imageOn) ? 15 :
                        0;
    }

    /**
     * Inclusive on both ends: range(1, 9) gives the nine values 1 through 9, and range(3, 2) gives
     * an empty array.
     */
    public static int[] range(int start, int stop) {
        int[] range = new int[stop - start + 1];
        int i = 0;
        for (int j = start ; j < stop + 1 ; ++j) {
            range[i++] = j;
        }
        return range;
    }

    /**
     * Removes every integer with value {@code value} from the array {@code values}. If no element
     * would remain, {@code null} is returned.
     *
     * @param values The array to remove the element.
     * @param value  The value of the element to remove.
     * @return A new array with the element removed, or {@code null}.
     */
    public static int[] removeValue(int[] values, int value) {
        // Example: removing 2 from {1, 2, 3, 2} gives {1, 3}; removing a value that is absent
        // gives a new array of the same length, and removing 4 from {4, 4} gives null.
        boolean[] keepValue = new boolean[values.length];
        Arrays.fill(keepValue, true);
        int newLengthMinus = 0;

        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                keepValue[i] = false;
                newLengthMinus += 1;
            }
        }

        int[] newIntArray;
        if (newLengthMinus != values.length) {
            newIntArray = new int[values.length - newLengthMinus];
            int idx = 0;
            for (int i = 0; i < values.length; i++) {
                if (keepValue[i]) {
                    newIntArray[idx] = values[i];
                    idx += 1;
                }
            }
        } else {
            newIntArray = null;
        }
        return newIntArray;
    }

    /**
     * Like removeValue but drops every element that equals any value in the list; each element is
     * counted once even if the list repeats it. For example, {1,2,3,4} without [2, 4] gives {1,
     * 3}.
     */
    public static int[] removeValues(int[] values, List<Integer> valueList) {
        boolean[] keepValue = new boolean[values.length];
        Arrays.fill(keepValue, true);
        int newLengthMinus = 0;
        boolean found;

        for (int i = 0; i < values.length; i++) {
            found = false;
            for (int j = 0; j < valueList.size(); j++) {
                final int valueToRemove = valueList.get(j);
                if (values[i] == valueToRemove) {
                    keepValue[i] = false;
                    found = true;
                }
            }
            if (found)
                newLengthMinus += 1;
        }

        int[] newIntArray;
        if (newLengthMinus != values.length) {
            newIntArray = new int[values.length - newLengthMinus];
            int idx = 0;
            for (int i = 0; i < values.length; i++) {
                if (keepValue[i]) {
                    newIntArray[idx] = values[i];
                    idx += 1;
                }
            }
        } else {
            newIntArray = null;
        }
        return newIntArray;
    }

    /**
     * Static accessors used by the Runnable in calculateScoresDisplay to read this instance's
     * current Score objects.
     */
    public static Score getPositionScore(RunActivity runActivity) {
        return runActivity.positionScore;
    }

    public static Score getSoundScore(RunActivity runActivity) {
        return runActivity.soundScore;
    }

    public static Score getColorScore(RunActivity runActivity) {
        return runActivity.colorScore;
    }

    public static Score getImageScore(RunActivity runActivity) {
        return runActivity.imageScore;
    }

    /**
     * Delegates to writeTrialData so the UI-thread Runnable can record a session through a static
     * call.
     */
    public static void recordTrialData(RunActivity runActivity, Score positionScore, Score soundScore, Score colorScore, Score imageScore) {
        runActivity.writeTrialData(positionScore, soundScore, colorScore, imageScore);
    }

    /**
     * Builds the ad request according to HomeScreen.admobType and starts loading an interstitial.
     * If the type is neither string, the previous static request is reused; nothing happens on API
     * 26.
     */
    private void initializeInterstitial() {
        if (!isOreo8pt0) {
            if (HomeScreen.admobType.equals("personalized")) {
                adRequest = new AdRequest.Builder().build();
            } else if (HomeScreen.admobType.equals("non-personalized")) {
                Bundle extras = new Bundle();
                // The "npa" extra set to "1" is the AdMob flag that asks for non-personalized ads.
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }
            InterstitialAdmob();
        }
    }

    /**
     * Loads one interstitial into the static slot. Every end of its full-screen life (shown,
     * dismissed or failed) empties the slot, so showInterstitialAd shows a given ad once, and
     * onResume loads a new one.
     */
    public void InterstitialAdmob() {
        InterstitialAd.load(this, getString(R.string.interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                setInterstitialAd(null);
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                setInterstitialAd(interstitialAd);
                getInterstitialAd().setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        setInterstitialAd(null);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        setInterstitialAd(null);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        setInterstitialAd(null);
                    }
                });
            }
        });
    }

    /**
     * Creates the ExoPlayer used for stimulus sounds and result sounds; the false argument leaves
     * audio focus unmanaged by the player, and the volume comes from parsePreferences.
     */
    private void initializeMediaPlayer() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_GAME)
                .build();
        player = new SimpleExoPlayer.Builder(this).build();
        player.setAudioAttributes(audioAttributes, false);
        player.setVolume(volume);
    }

    /**
     * Return codes: 0 means the UID is absent, also from a missing or empty list, 1 means an
     * existing score that is equal or higher, and 2 means the new score beats the stored one. Only
     * the first entry with the UID is checked.
     */
    private int isUserInDatabase(ArrayList<HighScore> highScores, double newScore, @SuppressWarnings("SameParameterValue") String UID) {
        if (highScores == null || highScores.size() == 0) {
            return 0; //no other scores, write a score object
        }

        for (HighScore h : highScores) {
            if (h.getUID().equals(UID)) {
                // The comparison is strict, so an equal score returns 1 and keeps the stored
                // entry.
                if (newScore > h.getScore()) {
                    return 2; //in database, new score higher than old score, write new score object
                } else {
                    return 1; //in database, new score equal or lower, do not write new score object
                }
            }
        }

        return 0; //not in database, write new score object
    }

    /**
     * Static entry point used by the UI-thread Runnable to reach checkWriteTrialtoFirebase.
     */
    public static void writeTrialToFirebase(RunActivity runActivity, double positionScoreAvg, double soundScoreAvg, double colorScoreAvg, double imageScoreAvg) {
        runActivity.checkWriteTrialtoFirebase(positionScoreAvg, soundScoreAvg, colorScoreAvg, imageScoreAvg);
    }

    /**
     * Inserts one history row with the time, the level and all four scores into the standard or
     * fast table; manual mode (3) records nothing.
     */
    private void writeTrialData(Score positionScore, Score soundScore, Score colorScore, Score imageScore) {

        if (mode < 3) {

            ContentValues values = new ContentValues();
            // Written as hour:minute day.month.year in a fixed US locale so the text does not vary
            // with the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US);
            String dateString = sdf.format(new Date());

            values.put("date", dateString);
            values.put("n_back_level", nBackNum);
            values.put("position_score", positionScore.getScore());
            values.put("sound_score", soundScore.getScore());
            values.put("color_score", colorScore.getScore());
            values.put("image_score", imageScore.getScore());

            if (mode == HomeScreen.STANDARD_MODE) {
                if (resolverRef != null) {
                    resolverRef.get().insert(UserDataContract.StandardEntry.CONTENT_URI, values);
                } else {
                    getContentResolver().insert(UserDataContract.StandardEntry.CONTENT_URI, values);
                }
            } else if (mode == HomeScreen.FAST_MODE) {
                if (resolverRef != null) {
                    resolverRef.get().insert(UserDataContract.FastEntry.CONTENT_URI, values);
                } else {
                    getContentResolver().insert(UserDataContract.FastEntry.CONTENT_URI, values);
                }
            }

        }

    }

    /**
     * Static getters for the combined flags, which calculateScoresDisplay sets just before
     * displayResults reads them.
     */
    public static boolean getDoAdvance() {
        return doAdvance;
    }

    public static boolean getDoFallback() {
        return doFallback;
    }

    /**
     * Logs the start of a session with level, mode, type and active streams. Bad mode or nModality
     * values would throw an array-index exception, which the catch of Error does not cover.
     */
    private void logStartTrials() {

        try {
            Bundle bundle = new Bundle();
            bundle.putString("Activity", "RunTrials");
            bundle.putInt("N_Back_Level", nBackNum);
            bundle.putString("Mode", nBackModes[mode - 1]);
            bundle.putString("N_Back_Type", nBackTypes[nModality - 1]);
            bundle.putBoolean("PositionOn", positionOn);
            bundle.putBoolean("SoundOn", soundOn);
            bundle.putBoolean("ColorOn", colorOn);
            bundle.putBoolean("ImageOn", imageOn);
            mFirebaseAnalytics.logEvent("Start_Trials", bundle);
        } catch (Error e) {
        }

    }

    /**
     * Static entry point so the Runnable can show the score dialog through this instance.
     */
    @SuppressWarnings("SameParameterValue")
    public static void showResults(RunActivity runActivity,  boolean doAdvance, boolean doFallback) {
        runActivity.displayResults(doAdvance, doFallback);
    }

    public static InterstitialAd getInterstitialAd() {
        return mInterstitialAd;
    }

    /**
     * Returns the stored value so callers can set and use it in one expression.
     */
    public static InterstitialAd setInterstitialAd(InterstitialAd interstitialAd) {
        mInterstitialAd = interstitialAd;
        return mInterstitialAd;
    }

    /**
     * Marks each trial whose value equals the one nBackNum trials earlier; the first nBackNum
     * entries stay false. With {3,5,3,7,3} and n = 2, entries 2 and 4 are true and entry 3 is
     * false.
     */
    public static boolean[] buildMatchVector(int[] idxVec, int nTrials, int nBackNum) {

        boolean[] match = new boolean[nTrials];
        Arrays.fill(match, false);

        for (int i = nBackNum; i < nTrials; i++) {
            if (idxVec[i] == idxVec[i - nBackNum]) {
                match[i] = true;
            }
        }

        return match;
    }

    /**
     * Loads every session setting from SharedPreferences and, in standard and fast modes, the
     * current level from the provider. It must run before calculateIdx and initializeMediaPlayer,
     * which use the counts, level and volume set here.
     */
    private void parsePreferences() {
        //Get shared preferences
        mode = Integer.parseInt(prefRef.get().getString("select_mode", "1"));

        // Standard and fast modes enforce a lure percentage of at least 20 and save the corrected
        // value back.
        percLure = prefRef.get().getInt("lure_preference", 20);

        if (mode < 3 && percLure < 20) {
            percLure = 20;
            prefRef.get().edit().putInt("lure_preference", 20).apply();
        }

        // Values "1" to "4" turn on position, sound, color and image; unknown values are ignored.
        // When the set is absent, position and sound are used.
        Set<String> nBackTypes = prefRef.get().getStringSet("nback_types", null);
        if (nBackTypes != null) {
            for (String nBackType : nBackTypes) {
                switch (Integer.parseInt(nBackType)) {
                    case 1:
                        positionOn = true;
                        break;
                    case 2:
                        soundOn = true;
                        break;
                    case 3:
                        colorOn = true;
                        break;
                    case 4:
                        imageOn = true;
                        break;
                }
            }
        } else { //default to pos and sound
            positionOn = true;
            soundOn = true;
        }
        // The table number follows the active streams and is used for the high-score list and the
        // Firebase path.
        recordsTable = getRecordsTableNum(positionOn, soundOn, colorOn, imageOn);

        // With no position stream every other stimulus shows in the centre cell.
        if (!positionOn)
            currPosition = positions[4];

        //standard and fast mode: get nBackNum from database
        if (mode == HomeScreen.STANDARD_MODE) {
            Cursor cursor = getContentResolver().query(
                    UserDataContract.ManualEntry.CONTENT_URI,
                    new String[]{"n_back_level_standard"},
                    "_id=?",
                    HomeScreen.selectionArgs,
                    null);
            // Anything other than exactly one row falls back to level 2, so a missing user row
            // does not stop the session.
            if (cursor.getCount() != 1) {
                nBackNum = 2; //default
                Log.w("Cursor empty", "default to n-back 2");
            } else {
                cursor.moveToFirst();
                nBackNum = Integer.parseInt(cursor.getString(cursor.getColumnIndex("n_back_level_standard")));
            }
            cursor.close();
        } else if (mode == HomeScreen.FAST_MODE) {
            Cursor cursor = getContentResolver().query(
                    UserDataContract.ManualEntry.CONTENT_URI,
                    new String[]{"n_back_level_fast"},
                    "_id=?",
                    HomeScreen.selectionArgs,
                    null);
            if (cursor.getCount() != 1) {
                nBackNum = 2; //default
                Log.w("Cursor empty", "default to n-back 2");
            } else {
                cursor.moveToFirst();
                nBackNum = Integer.parseInt(cursor.getString(cursor.getColumnIndex("n_back_level_fast")));
            }
            cursor.close();
        } else if (mode == 3) {
            //Get current n-back level
            nBackNum = Integer.parseInt(prefRef.get().getString("nback_level", "2"));
        }


        //Get number of trials for set, at least 20 + [2*nBackNum]
        nTrials = Integer.parseInt(prefRef.get().getString("num_trials", "22"));
        if (mode < 3) { //standard and fast just use minimum: 20 +[2*nBackNum]
            nTrials = 20 + (2 * nBackNum);
        } else if (mode == 3 && (nTrials < 20 + (2 * nBackNum))) {
            nTrials = 20 + (2 * nBackNum);
        }


        //Get trial time
        String trialTime = prefRef.get().getString("trial_time", "2");
        // Seconds to milliseconds, rounded: "2.5" becomes 2500.
        trialTime1 = Math.round(Float.parseFloat(trialTime) * 1000); //convert to ms


        //Get advance and fallback score thresholds as percentage
        try {
            // A value that does not parse sets both thresholds to their defaults, even if only one
            // string was bad.
            advanceThresh = (Double.parseDouble(prefRef.get().getString("advance_thresh", "90"))) * .01;
            fallbackThresh = (Double.parseDouble(prefRef.get().getString("fallback_thresh", "75"))) * .01;
        } catch (NumberFormatException e) {
            advanceThresh = .90; //default value
            fallbackThresh = .75; //default value
        }


        //Get number of idx matches
        String pos_matches = prefRef.get().getString("pos_matches", "4");
        // These parse without a catch, so a non-numeric preference throws here.
        nPositionMatches = Integer.parseInt(pos_matches);
        String sound_matches = prefRef.get().getString("sound_matches", "4");
        nSoundMatches = Integer.parseInt(sound_matches);
        String color_matches = prefRef.get().getString("color_matches", "4");
        nColorMatches = Integer.parseInt(color_matches);
        String image_matches = prefRef.get().getString("image_matches", "4");
        nImageMatches = Integer.parseInt(image_matches);


        //Get completely random idx
        completelyRandom = prefRef.get().getBoolean("completely_random", false);


        //Get show trials remaining
        showRemaining = prefRef.get().getBoolean("show_remaining", true);


        //Get real-time feedback preferences
        realTimeFeedbackIncorrect = prefRef.get().getBoolean("feedback_incorrect_responses", true);
        realTimeFeedbackMissed = prefRef.get().getBoolean("feedback_missed_responses", false);


        // Maps the 0–100 slider onto a log curve: 1 − ln(100 − v) / ln(100). At 90 this gives 1 −
        // ln 10 / ln 100 = 0.5, at 0 it gives 0, and at 99 it gives 1.
        int volVal = prefRef.get().getInt("volume_control", 100);


        double volRaw = 1 - (Math.log(100 - volVal) / Math.log(100));
        volume = (float) volRaw;
        // At 100 the log of 0 is negative infinity, so the formula gives positive infinity; the
        // cap brings it back to full volume.
        if (volume > 1f) {
            volume = 1f;
        }


        //Get score sound preferences
        applause = prefRef.get().getBoolean("applause", true);
        boos = prefRef.get().getBoolean("boos", false);


        //Get sound type preference
        int soundPref = Integer.parseInt(prefRef.get().getString("sound_type", "1"));
        // An unmatched sound type leaves the empty starting array, which makes nSounds 0.
        switch (soundPref) {
            case 1:
                useSounds = lettersFemale1;
                break;
            case 2:
                useSounds = lettersFemale2;
                break;
            case 3:  //numbers
                useSounds = numbersFemale;
                break;
            case 4:
                useSounds = numbersMale;
                break;
            case 5:
                useSounds = pianoTones;
                break;
        }
        nSounds = useSounds.length;

        //nBack image type preference
        int imagePref = Integer.parseInt(prefRef.get().getString("image_type", "1"));
        imageType = imagePref;
        // An unmatched image type likewise leaves useImages empty and nImages 0.
        switch (imagePref) {
            case 1:
                useImages = shapes;
                break;
            case 2:
                useImages = sports;
                break;
            case 3:
                useImages = flags;
                break;
        }
        nImages = useImages.length;


        //nBack default color preference
        // Used directly as a 0-based index into colors and colorInts.
        defaultColor = Integer.parseInt(prefRef.get().getString("default_color", "1"));
    }

    /**
     * Shows the loaded interstitial for non-premium users; when no ad is shown, the trial runner
     * is cleaned up here instead.
     */
    private void showInterstitialAd() {
        if (!isFinishing() && !HomeScreen.premiumMode && mInterstitialAd != null) {
            mInterstitialAd.show(this);
        } else {
            if (trialRunner != null) {
                trialRunner.cleanup();
            }
        }

    }

    /**
     * Starts another session at the current level, called from the dialog buttons after any level
     * change. New sequences are built first, then a paused runner is resumed or a countdown or new
     * runner is started.
     */
    private void startNewSession() {

        //reset
        iter = 0;
        paused = false;
        scoreFragmentOn = false;

        //generate new idx & matchVector
        calculateIdx(nTrials, nBackNum, positionOn, soundOn, colorOn, imageOn);

        //call asynctask to run trials
        if (trialRunner != null && trialRunner.isRunning()) {
            // A runner that still reports itself running is reused instead of starting a second
            // one.
            if (trialRunner.isRunning() && trialRunner.isPaused())
                trialRunner.resume();
        } else {

            //analytics log trials start
            logStartTrials();
            // The timer runs 3000 ms with a tick each 1000 ms; timerTick shows the digits and
            // timerFinish starts the runner.
            if (countDownTimer && iter == 0) {
                countDown.setVisibility(View.VISIBLE);
                timerRunning = true;
                new MyCountDownTimer(new WeakReference<>(this), 3 * 1000, 1000).start();
            } else {
                // The runner receives the trial time, the trial count, the starting trial and
                // whether missed-response feedback is on.
                trialRunner = new TrialRunner(new WeakReference<>(this), trialTime1, nTrials, iter, realTimeFeedbackMissed);
                trialRunner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Turns a 0–1 score into a level-weighted value: 0.8 at level 2 gives 0.6 + 1.5 = 2.1. A score
     * of -1 gives 0.
     */
    private double weightScore(double scoreOrig) {
        if (scoreOrig != -1) {
            return (scoreOrig - 0.5) * 2 + (nBackNum - 0.5);
        } else {
            return 0;
        }
    }

    /**
     * Shows trial cCounter: updates the remaining count in the title, hides the previous stimulus,
     * picks the new cell, picture and color from the index arrays and plays its sound. If the
     * activity is finishing or no sequence exists, the runner is cleaned up instead.
     */
    @Override
    public void adjustStimuli(int cCounter) {

        if (!isFinishing() && positionIdx != null) {

            //show trials remaining in title
            if (showRemaining) {
                // The count excludes the current trial: with 24 trials, trial 0 shows 23.
                setTitle(nBackType + " " + nBackNum + "-Back" + "   (" + (nTrials - cCounter - 1) + ")");
            }

            //clear current image
            if (positionOn || colorOn || imageOn) {
                // From the second trial on, the previous cell is hidden first, because a new
                // position would otherwise leave the old stimulus visible.
                if (cCounter > 0) {
                    ImageView image = findViewById(currPosition);
                    if (image != null) {
                        image.setVisibility(View.INVISIBLE);
                        // The cell is reset to the default-color square so the next color shown is
                        // not mistaken for the previous one.
                        if (colorOn && !imageOn) //use background color to indicate color for !imageOn
                            image.setImageResource(colors[defaultColor]);
                    }
                }

                //adjust stimuli
                if (cCounter < positionIdx.length && cCounter >= 0) {
                    if (positionOn) {
                        currPosition = positions[positionIdx[cCounter] - 1]; //indices start at 1
                    }
                    if (colorOn && colorIdx != null) {
                        currColor = colors[colorIdx[cCounter] - 1];
                    }
                    if (imageOn && imageIdx != null) {
                        currImage = useImages[imageIdx[cCounter] - 1];
                    }
                }

                //push image to screen
                final ImageView image = findViewById(currPosition);
                if (image != null) {
                    // Three display cases: no color or picture shows the default-color square; a
                    // picture is tinted with the trial's color or, for shapes, with the default
                    // color; color alone shows the colored square.
                    if (!colorOn && !imageOn) {
                        if (defaultColor >= 0) {
                            image.setImageResource(colors[defaultColor]);
                        }

                    } else if (imageOn) {
                        image.setImageResource(currImage);
                        if (colorOn && colorIdx != null && (cCounter < colorIdx.length && cCounter >= 0)) {
                            // SRC_ATOP paints the tint only where the picture has pixels, so its
                            // outline keeps the color.
                            image.setColorFilter(ContextCompat.getColor(getBaseContext(), colorInts[colorIdx[cCounter] - 1]), PorterDuff.Mode.SRC_ATOP);
                        } else if (imageType == 1 && defaultColor >= 0) { //shape set uses default color
                            image.setColorFilter(ContextCompat.getColor(getBaseContext(), colorInts[defaultColor]), PorterDuff.Mode.SRC_ATOP);
                        }
                    } else {
                        image.setImageResource(currColor);
                    }
                    image.setVisibility(View.VISIBLE);
                }

            }
            //play sound
            if (soundOn && !paused && player != null && cCounter >= 0) {
                player.setMediaSource(getMediaSource(useSounds[soundIdx[cCounter] - 1]));
                player.prepare();
                player.setPlayWhenReady(true);
            }
        } else {
            if (trialRunner != null) {
                trialRunner.cleanup();
            }
        }
    }

    /**
     * Runs at the end of a session: clears feedback and the grid, scores every active stream,
     * merges the flags, applies the grace rule, logs analytics and then, on the UI thread, saves
     * results and shows the score dialog. If the activity is finishing or has no runner, the
     * runner is cleaned up instead.
     */
    @Override
    public void calculateScoresDisplay() {

        if (!isFinishing() && trialRunner != null) {

            //if real time feedback, or last trial, clear feedback
            if (posFeedbackOn || soundFeedbackOn || colorFeedbackOn || imageFeedbackOn) {
                clearFeedback();
            }

            //clear current image
            ImageView image = findViewById(currPosition);
            if (image != null) {
                image.setVisibility(View.INVISIBLE);
                if (colorOn && !imageOn) //use background color to indicate color for !imageOn
                    image.setImageResource(colors[defaultColor]);
            }

            if (showRemaining) {
                setTitle(nBackType + " " + nBackNum + "-Back");
            }
            // Resetting the trial counter makes later clicks and a countdown restart treat the
            // next session from its first trial.
            iter = 0;

            if (trialRunner != null) {
                trialRunner.resume();
            }

            // Any stream that does not advance blocks advancing, and any stream at or below the
            // fallback threshold forces fallback for the whole session.
            doAdvance = true;
            doFallback = false;
            // Each active modality can only lower minScore, so it starts above any score.
            minScore = Double.MAX_VALUE;

            //calculate score
            if (positionOn) {
                positionScore = calculateScore(positionScore, positionMatchVec, userPositionMatchVec, nPositionMatches, nTrials);
                if (!positionScore.getAdvance()) {
                    doAdvance = false;
                }
                if (positionScore.getFallback()) {
                    doFallback = true;
                    doAdvance = false;
                }
                // Position is the first stream scored, so its score is assigned directly; later
                // streams only lower it.
                minScore = positionScore.getScore();
            }


            if (soundOn) {
                soundScore = calculateScore(soundScore, soundMatchVec, userSoundMatchVec, nSoundMatches, nTrials);
                if (!soundScore.getAdvance()) {
                    doAdvance = false;
                }
                if (soundScore.getFallback()) {
                    doFallback = true;
                    doAdvance = false;
                }
                if (minScore > soundScore.getScore()) {
                    minScore = soundScore.getScore();
                }
            }

            if (colorOn) {
                colorScore = calculateScore(colorScore, colorMatchVec, userColorMatchVec, nColorMatches, nTrials);
                if (!colorScore.getAdvance()) {
                    doAdvance = false;
                }
                if (colorScore.getFallback()) {
                    doFallback = true;
                    doAdvance = false;
                }
                if (minScore > colorScore.getScore()) {
                    minScore = colorScore.getScore();
                }
            }

            if (imageOn) {
                imageScore = calculateScore(imageScore, imageMatchVec, userImageMatchVec, nImageMatches, nTrials);
                if (!imageScore.getAdvance()) {
                    doAdvance = false;
                }
                if (imageScore.getFallback()) {
                    doFallback = true;
                    doAdvance = false;
                }
                if (minScore > imageScore.getScore()) {
                    minScore = imageScore.getScore();
                }
            }

            if (!isFinishing() && this.trialRunner != null) {
                if (prefRef == null || prefRef.get() == null) {
                    prefRef = new WeakReference<>(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
                }

                //first fallback uses up the grace period instead of lowering the level
                if (doFallback) {

                    gracePeriod = prefRef.get().getBoolean("grace_period", false);

                    if (!gracePeriod) {
                        doFallback = false;
                        gracePeriod = true;
                        prefRef.get().edit().putBoolean("grace_period", true).apply();
                    } else {
                        gracePeriod = false;
                        prefRef.get().edit().putBoolean("grace_period", false).apply();
                    }

                } else {
                    prefRef.get().edit().putBoolean("grace_period", false).apply();
                    gracePeriod = false;
                }
            }

            //analytics
            try {
                Bundle bundle = new Bundle();
                bundle.putString("level_name", "RunTrials");
                // The average skips streams whose score is -1 before it is weighted; the
                // per-stream values are weighted the same way.
                bundle.putDouble("Average_Score", weightScore(averageScores(positionScore.getScore(), soundScore.getScore(), colorScore.getScore(), imageScore.getScore())));
                bundle.putInt("N_Back_Level", nBackNum);
                bundle.putString("Mode", nBackModes[mode - 1]);
                bundle.putString("N_Back_Type", nBackTypes[nModality - 1]);
                bundle.putDouble("PositionScore", weightScore(positionScore.getScore()));
                bundle.putDouble("SoundScore", weightScore(soundScore.getScore()));
                bundle.putDouble("ColorScore", weightScore(colorScore.getScore()));
                bundle.putDouble("ImageScore", weightScore(imageScore.getScore()));
                bundle.putBoolean("PositionOn", positionOn);
                bundle.putBoolean("SoundOn", soundOn);
                bundle.putBoolean("ColorOn", colorOn);
                bundle.putBoolean("ImageOn", imageOn);
                bundle.putBoolean("Advance", doAdvance);
                mFirebaseAnalytics.logEvent("End_Trials", bundle);
            } catch (Error e) {
            }

            if (!isFinishing() && this.trialRunner != null) {
                // Saving, the optional Firebase write and the dialog are posted to the UI thread
                // so they run in that order there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        recordTrialData(RunActivity.this, getPositionScore(RunActivity.this), getSoundScore(RunActivity.this), getColorScore(RunActivity.this), getImageScore(RunActivity.this));
                        if (HomeScreen.premiumMode) {
                            writeTrialToFirebase(RunActivity.this,
                                    getPositionScore(RunActivity.this).getScore(),
                                    getSoundScore(RunActivity.this).getScore(),
                                    getColorScore(RunActivity.this).getScore(),
                                    getImageScore(RunActivity.this).getScore()
                            );
                        }
                        showResults(RunActivity.this, RunActivity.getDoAdvance(), RunActivity.getDoFallback());
                    }
                });
                // Returning here skips the cleanup below, which is only for the finishing or
                // runner-less path.
                trialRunner.resume();
                return;
            }


        }

        if (trialRunner != null) {
            trialRunner.cleanup();
        }

    }

    /**
     * Resets each tinted response button and clears its flag. Theme 1 only restores the text
     * color, while other themes also restore the app-bar tint and white text that onCreate
     * applied.
     */
    public void clearFeedback() {
        //if real time feedback, clear feedback
        if (posFeedbackOn && buttonPosition != null) {
            buttonPosition.getBackground().clearColorFilter();
            if (theme == 1)
                buttonPosition.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
            else {
                ViewCompat.setBackgroundTintList(buttonPosition, ColorStateList.valueOf(Color.parseColor(config_app_bar_color)));
                buttonPosition.setTextColor(ContextCompat.getColor(this, R.color.shape_white));
            }
            posFeedbackOn = false;
        }
        if (soundFeedbackOn && buttonSound != null) {
            buttonSound.getBackground().clearColorFilter();
            if (theme == 1)
                buttonSound.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
            else {
                ViewCompat.setBackgroundTintList(buttonSound, ColorStateList.valueOf(Color.parseColor(config_app_bar_color)));
                buttonSound.setTextColor(ContextCompat.getColor(this, R.color.shape_white));
            }
            soundFeedbackOn = false;
        }
        if (colorFeedbackOn && buttonColor != null) {
            buttonColor.getBackground().clearColorFilter();
            if (theme == 1)
                buttonColor.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
            else {
                ViewCompat.setBackgroundTintList(buttonColor, ColorStateList.valueOf(Color.parseColor(config_app_bar_color)));
                buttonColor.setTextColor(ContextCompat.getColor(this, R.color.shape_white));
            }
            colorFeedbackOn = false;
        }
        if (imageFeedbackOn && buttonImage != null) {
            buttonImage.getBackground().clearColorFilter();
            if (theme == 1)
                buttonImage.setTextColor(ContextCompat.getColor(this, R.color.primary_text_color));
            else {
                ViewCompat.setBackgroundTintList(buttonImage, ColorStateList.valueOf(Color.parseColor(config_app_bar_color)));
                buttonImage.setTextColor(ContextCompat.getColor(this, R.color.shape_white));
            }
            imageFeedbackOn = false;
        }
    }

    /**
     * Clears the last trial's stimulus and any button feedback between trials; when the activity
     * is finishing, the runner is cleaned up instead.
     */
    @Override
    public void clearRealTimeFeedback() {
        if (!isFinishing()) {
            //clear real time response/feedback from last trial
            ImageView image = findViewById(currPosition);
            if (image != null) {
                image.setVisibility(View.INVISIBLE);
                if (colorOn && !imageOn) //use background color to indicate color for !imageOn
                    image.setImageResource(colors[defaultColor]);
            }

            //if real time feedback, or last trial, clear feedback
            if (posFeedbackOn || soundFeedbackOn || colorFeedbackOn || imageFeedbackOn) {
                clearFeedback();
            }
        } else {
            if (trialRunner != null) {
                trialRunner.cleanup();
            }
        }
    }

    /**
     * Records a color-match press for the current trial. With incorrect-response feedback on, the
     * button turns green for a real match and red otherwise; with it off, the text is greyed only
     * to show the press. The runner is resumed in every case, even for a press that records
     * nothing.
     */
    public void colorClick(View view) {
        //cannot click during countdown
        if (countDownTimer && timerRunning) {
            return;
        }

        // Presses after the last trial or for an inactive stream are ignored, which also keeps the
        // vector index in range.
        if (iter < nTrials && colorOn) {
            colorFeedbackOn = true;
            userColorMatchVec[iter] = true;
            if (realTimeFeedbackIncorrect) {
                if (colorMatchVec[iter]) {
                    buttonColor.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP);
                } else {
                    buttonColor.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP);
                }
            } else
                buttonColor.setTextColor(ContextCompat.getColor(this, R.color.grey_text));
        }
        if (trialRunner != null) {
            trialRunner.resume();
        }
    }

    /**
     * Same handling as colorClick, for the picture stream and its button.
     */
    public void imageClick(View view) {
        //cannot click during countdown
        if (countDownTimer && timerRunning) {
            return;
        }
        if (iter < nTrials && imageOn) {
            imageFeedbackOn = true;
            userImageMatchVec[iter] = true;
            if (realTimeFeedbackIncorrect) {
                if (imageMatchVec[iter]) {
                    buttonImage.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP);
                } else {
                    buttonImage.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP);
                }
            } else
                buttonImage.setTextColor(ContextCompat.getColor(this, R.color.grey_text));
        }
        if (trialRunner != null) {
            trialRunner.resume();
        }
    }

    /**
     * Applies the level change, closes the dialog state, offers an ad and leaves the activity.
     */
    @Override
    public void negativeClick() {
        adjustLevel();
        scoreFragmentOn = false;
        showInterstitialAd();
        finish();
    }

    /**
     * Starts another session without calling adjustLevel, so the level stays the same.
     */
    @Override
    public void neutralClick() {
        startNewSession();
    }

    /**
     * Leaving with back offers the interstitial first, then finishes.
     */
    @Override
    public void onBackPressed() {
        showInterstitialAd();
        finish();
    }


    /**
     * Sets up the screen, preferences, streams, theme and sequences. The order matters:
     * preferences before the button visibility and counts, and the theme's nColors before
     * calculateIdx builds color sequences.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before content is set, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            isOreo8pt0 = true;

        //lock the current orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        //get resolver ref
        resolverRef = new WeakReference<>(getContentResolver());

        //Get shared preferences
        prefRef = new WeakReference<>(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

        // Theme "2" switches to the white background, the seven-color lists and tinted buttons
        // further down.
        theme = Integer.parseInt(prefRef.get().getString("play_theme", "2"));

        countDownTimer = prefRef.get().getBoolean("count_down", false);

        config_app_bar_color = prefRef.get().getString("config_app_bar_color", "#3e3c3c");

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (theme == 2) {
            toolbar.setBackgroundColor(Color.parseColor(config_app_bar_color));
        }
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); //add the up/back button
        }

        mHighScoresRef = FirebaseDatabase.getInstance().getReference().child("high_scores");

        setVolumeControlStream(AudioManager.STREAM_MUSIC); //route the volume controls to the music player

        //parse current preferences
        parsePreferences();

        iter = 0; //reset global trial counter

        generateIdx = new GenerateIdx(percLure);

        //check orientation mode
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeMode = true;
        }

        buttonPosition = findViewById(R.id.position_button);
        buttonColor = findViewById(R.id.color_button);
        buttonImage = findViewById(R.id.image_button);
        buttonSound = findViewById(R.id.sound_button);

        if (countDownTimer)
            countDown = findViewById(R.id.countDown);

        //hide/show user response buttons based on selected modalities, nModality is the title for the n-back type (single/dual/triple...)
        nModality = 4;
        if (!positionOn) {
            buttonPosition.setVisibility(View.GONE);
            nModality -= 1;
        }
        if (!soundOn) {
            buttonSound.setVisibility(View.GONE);
            nModality -= 1;
        }
        if (!colorOn) {
            buttonColor.setVisibility(View.GONE);
            nModality -= 1;
        }
        if (!imageOn) {
            buttonImage.setVisibility(View.GONE);
            nModality -= 1;
        }

        // Seven colors here, so color sequences use values 1 to 7 and never select white on the
        // white background.
        if (theme == 2) {
            nColors = 7;
            colorInts = colorInts2;
            colors = colors2;
            findViewById(R.id.grid_layout).setBackgroundColor(getResources().getColor(android.R.color.white));
            findViewById(R.id.run_activity_layout).setBackgroundColor(getResources().getColor(android.R.color.white));

            if (buttonPosition.getVisibility() == View.VISIBLE) {
                ViewCompat.setBackgroundTintList(buttonPosition, ColorStateList.valueOf(Color.parseColor(config_app_bar_color)));
                buttonPosition.setTextColor(ContextCompat.getColor(this, R.color.shape_white));
            }

            if (buttonSound.getVisibility() == View.VISIBLE) {
                ViewCompat.setBackgroundTintList(buttonSound, ColorStateList.valueOf(Color.parseColor(config_app_bar_color)));
                buttonSound.setTextColor(ContextCompat.getColor(this, R.color.shape_white));
            }

            if (buttonColor.getVisibility() == View.VISIBLE) {
                ViewCompat.setBackgroundTintList(buttonColor, ColorStateList.valueOf(Color.parseColor(config_app_bar_color)));
                buttonColor.setTextColor(ContextCompat.getColor(this, R.color.shape_white));
            }

            if (buttonImage.getVisibility() == View.VISIBLE) {
                ViewCompat.setBackgroundTintList(buttonImage, ColorStateList.valueOf(Color.parseColor(config_app_bar_color)));
                buttonImage.setTextColor(ContextCompat.getColor(this, R.color.shape_white));
            }

            if (countDownTimer) {
                countDown.setTextColor(getResources().getColor(R.color.primary_text_color));
            }

            View line1 = findViewById(R.id.line_1);
            View line2 = findViewById(R.id.line_2);
            View line3 = findViewById(R.id.line_3);
            View line4 = findViewById(R.id.line_4);
            View line5 = findViewById(R.id.line_5);
            View line6 = findViewById(R.id.line_6);
            View line7 = findViewById(R.id.line_7);
            View line8 = findViewById(R.id.line_8);
            line1.setBackgroundColor(getResources().getColor(android.R.color.black));
            line2.setBackgroundColor(getResources().getColor(android.R.color.black));
            line3.setBackgroundColor(getResources().getColor(android.R.color.black));
            line4.setBackgroundColor(getResources().getColor(android.R.color.black));
            line5.setBackgroundColor(getResources().getColor(android.R.color.black));
            line6.setBackgroundColor(getResources().getColor(android.R.color.black));
            line7.setBackgroundColor(getResources().getColor(android.R.color.black));
            line8.setBackgroundColor(getResources().getColor(android.R.color.black));
        } else {
            nColors = 8;
            colorInts = colorInts1;
            colors = colors1;
        }

        // With no stream selected the activity shows a message and finishes; nBackType then stays
        // null.
        if (nModality == 0) {
            if (!isFinishing())
                Toast.makeText(this, this.getString(R.string.no_nback_type_selected), Toast.LENGTH_SHORT).show();
            finish();
        } else {

            if (nModality == 1) {
                nBackType = getString(R.string.title_activity_run1);
            } else if (nModality == 2) {
                nBackType = getString(R.string.title_activity_run2);
            } else if (nModality == 3) {
                nBackType = getString(R.string.title_activity_run3);
            } else {
                // Four streams use the four-stream title and a smaller text size so all four
                // buttons fit.
                nBackType = getString(R.string.title_activity_run4);
                buttonPosition.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                buttonColor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                buttonImage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                buttonSound.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }


        //set title to update after trials
        StringBuilder title = new StringBuilder();
        title.append(nBackType).append(" ").append(nBackNum).append("-Back");
        setTitle(title.toString());


        //calculate the first index and match vector
        calculateIdx(nTrials, nBackNum, positionOn, soundOn, colorOn, imageOn);

        //prepare audio player
        initializeMediaPlayer();

        // A listener with empty callbacks, added in onResume and removed in onPause and onDestroy.
        onStateChangedListener = new Player.Listener() {

            @Override
            public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onTracksChanged(@NonNull TrackGroupArray trackGroups, @NonNull TrackSelectionArray trackSelections) {

            }
        }
        ;

        //onResume() called right after onCreate(), that's why not trial-Runner here

        if (!HomeScreen.premiumMode) {
            initializeInterstitial();
        }

    }

    /**
     * Stops the runner, releases the player, drops the ad, the request and the Firebase reference,
     * and empties the layout before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trialRunner != null) {
            trialRunner.cleanup();
            trialRunner = null;
        }

        if (player != null) {
            player.release();
            player.removeListener(onStateChangedListener);
            player = null;
        }

        if (prefRef != null) prefRef.clear();

        if (mInterstitialAd != null) {
            mInterstitialAd = null;
        }

        adRequest = null;

        if (mHighScoresRef != null) {
            mHighScoresRef = null;
        }

        if (buttonPosition != null) {
            buttonPosition.setOnClickListener(null);
            buttonPosition = null;
        }

        if (buttonColor != null) {
            buttonColor.setOnClickListener(null);
            buttonColor = null;
        }

        if (buttonImage != null) {
            buttonImage.setOnClickListener(null);
            buttonImage = null;
        }

        if (buttonSound != null) {
            buttonSound.setOnClickListener(null);
            buttonSound = null;
        }

        ViewGroup layout = this.findViewById(android.R.id.content);
        layout.removeAllViews();
        layout.destroyDrawingCache();
        ScoreDialogFragment.startIdleTicker(Looper.getMainLooper());

        super.onDestroy();
    }

    /**
     * Returns true for every item, so no menu item reaches the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            showInterstitialAd();
            finish();
        }
        return true;
    }

    /**
     * Pauses the runner and stops playback while the activity is hidden; onResume resumes the
     * runner.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (trialRunner != null) {
            trialRunner.pause();
        }
        if (player != null) {
            player.setPlayWhenReady(false);
            player.removeListener(onStateChangedListener);
        }
    }

    /**
     * Reads back the session state under the same keys that onSaveInstanceState writes.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        iter = savedInstanceState.getInt("saved_iter");
        currPosition = savedInstanceState.getInt("saved_currPosition");
        currColor = savedInstanceState.getInt("saved_currColor");

        positionMatchVec = savedInstanceState.getBooleanArray("saved_positionMatchVec");
        userPositionMatchVec = savedInstanceState.getBooleanArray("saved_userPositionMatchVec");
        positionIdx = savedInstanceState.getIntArray("saved_positionIdx");

        soundMatchVec = savedInstanceState.getBooleanArray("saved_soundMatchVec");
        userSoundMatchVec = savedInstanceState.getBooleanArray("saved_userSoundMatchVec");
        soundIdx = savedInstanceState.getIntArray("saved_soundIdx");

        colorMatchVec = savedInstanceState.getBooleanArray("saved_colorMatchVec");
        userColorMatchVec = savedInstanceState.getBooleanArray("saved_userColorMatchVec");
        colorIdx = savedInstanceState.getIntArray("saved_colorIdx");

        imageMatchVec = savedInstanceState.getBooleanArray("saved_imageMatchVec");
        userImageMatchVec = savedInstanceState.getBooleanArray("saved_userImageMatchVec");
        imageIdx = savedInstanceState.getIntArray("saved_imageIdx");
    }

    /**
     * Starts or resumes trials whenever the activity comes to the front, including right after
     * onCreate. While the score dialog is showing, nothing restarts.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            player.addListener(onStateChangedListener);
        }
        if (!HomeScreen.premiumMode) {
            initializeInterstitial();
        }

        //have to catch if screen orientation has changed mid-trial
        if (!scoreFragmentOn) {
            paused = false;
            if (trialRunner != null && trialRunner.isRunning()) {
                // A paused runner from onPause resumes where it stopped instead of starting over.
                if (trialRunner.isRunning() && trialRunner.isPaused())
                    trialRunner.resume();
            } else {
                logStartTrials();
                if (countDownTimer && iter == 0) {
                    countDown.setVisibility(View.VISIBLE);
                    timerRunning = true;
                    new MyCountDownTimer(new WeakReference<>(this), 3 * 1000, 1000).start();
                } else {
                    trialRunner = new TrialRunner(new WeakReference<>(this), trialTime1, nTrials, iter, realTimeFeedbackMissed);
                    trialRunner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Saves the trial counter, the current cell and color, and every sequence and response vector,
     * so a recreated activity continues the same session.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("saved_iter", iter);
        outState.putInt("saved_currPosition", currPosition);
        outState.putInt("saved_currColor", currColor);

        outState.putBooleanArray("saved_positionMatchVec", positionMatchVec);
        outState.putBooleanArray("saved_userPositionMatchVec", userPositionMatchVec);
        outState.putIntArray("saved_positionIdx", positionIdx);

        outState.putBooleanArray("saved_soundMatchVec", soundMatchVec);
        outState.putBooleanArray("saved_userSoundMatchVec", userSoundMatchVec);
        outState.putIntArray("saved_soundIdx", soundIdx);

        outState.putBooleanArray("saved_colorMatchVec", colorMatchVec);
        outState.putBooleanArray("saved_userColorMatchVec", userColorMatchVec);
        outState.putIntArray("saved_colorIdx", colorIdx);

        outState.putBooleanArray("saved_imageMatchVec", imageMatchVec);
        outState.putBooleanArray("saved_userImageMatchVec", userImageMatchVec);
        outState.putIntArray("saved_imageIdx", imageIdx);

        // call superclass to save any view hierarchy
        super.onSaveInstanceState(outState);
    }

    /**
     * Same handling as colorClick, for the grid position and its button.
     */
    public void positionClick(View view) {
        //cannot click during countdown
        if (countDownTimer && timerRunning) {
            return;
        }

        if (iter < nTrials && positionOn) {
            posFeedbackOn = true;
            userPositionMatchVec[iter] = true;
            if (realTimeFeedbackIncorrect) {
                if (positionMatchVec[iter]) {
                    buttonPosition.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP);
                } else {
                    buttonPosition.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP);
                }
            } else
                buttonPosition.setTextColor(ContextCompat.getColor(this, R.color.grey_text));
        }
        if (trialRunner != null) {
            trialRunner.resume();
        }

    }

    /**
     * Applies the level change and starts the next session at the new level.
     */
    @Override
    public void positiveClick() {
        adjustLevel();
        startNewSession();
    }

    /**
     * Called with the trial that is about to run. It syncs iter so clicks land on that trial,
     * clears old tints, and with missed-response feedback on turns red each button whose stream
     * had a match in the previous trial that was not pressed.
     */
    @Override
    public void realTimeFeedback(int iter) {

        if (!isFinishing()) {
            this.iter = iter;
            //if real time feedback, clear feedback
            if (posFeedbackOn || soundFeedbackOn || colorFeedbackOn || imageFeedbackOn) {
                clearFeedback();
            }

            // Trial 0 has no previous trial, so missed-response feedback starts at trial 1.
            if (iter > 0 && realTimeFeedbackMissed) {
                if (positionOn && buttonPosition != null) {
                    if (positionMatchVec[iter - 1] && !userPositionMatchVec[iter - 1]) {
                        buttonPosition.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
                        posFeedbackOn = true;
                    }
                }
                if (soundOn && buttonSound != null) {
                    if (soundMatchVec[iter - 1] && !userSoundMatchVec[iter - 1]) {
                        buttonSound.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP);
                        soundFeedbackOn = true;
                    }
                }
                if (colorOn && buttonColor != null) {
                    if (colorMatchVec[iter - 1] && !userColorMatchVec[iter - 1]) {
                        buttonColor.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP);
                        colorFeedbackOn = true;
                    }
                }
                if (imageOn && buttonImage != null) {
                    if (imageMatchVec[iter - 1] && !userImageMatchVec[iter - 1]) {
                        buttonImage.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP);
                        imageFeedbackOn = true;
                    }
                }
                if (trialRunner != null) {
                    trialRunner.resume();
                }
            }
        } else {
            if (trialRunner != null) {
                trialRunner.cleanup();
            }
        }
    }

    /**
     * Same handling as colorClick, for the sound stream and its button.
     */
    public void soundClick(View view) {
        //cannot click during countdown
        if (countDownTimer && timerRunning) {
            return;
        }

        if (iter < nTrials && soundOn) {
            soundFeedbackOn = true;
            userSoundMatchVec[iter] = true;
            if (realTimeFeedbackIncorrect) {
                if (soundMatchVec[iter]) {
                    buttonSound.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP);
                } else {
                    buttonSound.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_ATOP);
                }
            } else
                buttonSound.setTextColor(ContextCompat.getColor(this, R.color.grey_text));
        }
        if (trialRunner != null) {
            trialRunner.resume();
        }
    }

    /**
     * Ends the countdown: resets the tick count, starts a runner from the current trial, hides the
     * countdown text and reenables the response buttons.
     */
    @Override
    public void timerFinish() {
        tickCounter = 0;
        trialRunner = new TrialRunner(new WeakReference<>(this), trialTime1, nTrials, iter, realTimeFeedbackMissed);
        trialRunner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        countDown.setVisibility(View.INVISIBLE);
        timerRunning = false;
    }

    /**
     * The first three ticks show 3, 2 and 1; any later tick leaves the text unchanged.
     */
    @Override
    public void timerTick() {
        tickCounter += 1;
        if (tickCounter == 1) {
            countDown.setText("3");
        } else if (tickCounter == 2) {
            countDown.setText("2");
        } else if (tickCounter == 3) {
            countDown.setText("1");
        }
    }

}
