/*
 * Builds the end-of-round result dialog for RunActivity from the fragment arguments and forwards
 * button presses back to that activity. onAttach stores the activity weakly. onCreateDialog then
 * locks its orientation and builds the title from "title", "nback_level" and "play_result". It
 * also fills one row per modality from the Score parcelables, hiding rows whose Score is missing
 * or off. The wrapped click listeners call the matching activity method and dismiss, onStart hands
 * them the created dialog, and onDestroyView drops the views, scores and activity reference.
 */
package science.eal.n_backmemorytraining;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Parcel;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Dialog showing the per-modality results of a round, with buttons to continue, replay or quit.
 */
public class ScoreDialogFragment extends DialogFragment {
    private WeakReference<AlertDialog> dialog;

    /**
     * Set in onAttach, or in onCreateDialog if still null, and cleared in onDestroyView; the
     * button listeners read it at each press.
     */
    private WeakReference<RunActivity> activityRef;

    /**
     * All four bundles point at the same arguments Bundle; they differ only in the key read from
     * it.
     */
    private Bundle bundlePosition;
    private Bundle bundleSound;
    private Bundle bundleColor;
    private Bundle bundleImage;

    /**
     * The hits, false-alarm and score views are filled only for modalities that are on, and the
     * row layouts only for those that are off; the others stay null.
     */
    private TextView posHitsView;
    private TextView posFalseView;
    private TextView posScoreView;
    private LinearLayout posLayout;
    private TextView soundHitsView;
    private TextView soundFalseView;
    private TextView soundScoreView;
    private LinearLayout soundLayout;
    private TextView colorHitsView;
    private TextView colorFalseView;
    private TextView colorScoreView;
    private LinearLayout colorLayout;
    private TextView imageHitsView;
    private TextView imageFalseView;
    private TextView imageScoreView;
    private LinearLayout imageLayout;

    private Score positionScore;
    private Score soundScore;
    private Score colorScore;
    private Score imageScore;

    private boolean landscapeMode;

    private DetachableClickListener positiveClickListener;
    private DetachableClickListener negativeClickListener;
    private DetachableClickListener neutralClickListener;

    public ScoreDialogFragment() {
    }

    /**
     * Returns the raw weak reference, which is null after onDestroyView.
     */
    public static WeakReference getActivityRef(ScoreDialogFragment scoreDialogFragment) {
        return scoreDialogFragment.activityRef;
    }

    /**
     * Registers an idle handler on the given looper's queue. The next time the queue goes idle, the
     * handler schedules one empty message 1000 ms later. Returning false removes it after that one
     * run, so handlers do not pile up over calls and the queue is not woken every second.
     */
    public static void startIdleTicker(final Looper looper) {
        final Handler ticker = new Handler(looper);
        ticker.post(new Runnable() {
            @Override
            public void run() {
                // Looper.myQueue() here is the queue of the looper passed in, because the posted
                // runnable runs on that looper's thread.
                MessageQueue mq = Looper.myQueue();
                mq.addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        // The Handler is a plain instance whose handleMessage does nothing, so the
                        // delayed message only wakes the queue once.
                        ticker.sendMessageDelayed(ticker.obtainMessage(), 1000);
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Nulls every score, bundle, view and row field filled by onCreateDialog, so none of them
     * outlive the view; called from onDestroyView.
     */
    private void clearViews() {

        positionScore = null;
        bundlePosition = null;

        posHitsView = null;
        posFalseView = null;
        posScoreView = null;

        posLayout = null;

        soundScore = null;
        bundleSound = null;

        soundHitsView = null;
        soundFalseView = null;
        soundScoreView = null;

        soundLayout = null;

        colorScore = null;
        bundleColor = null;

        colorHitsView = null;
        colorFalseView = null;
        colorScoreView = null;

        colorLayout = null;

        imageScore = null;
        bundleImage = null;

        imageHitsView = null;
        imageFalseView = null;
        imageScoreView = null;

        imageLayout = null;
    }

    public static ScoreDialogFragment newInstance() {
        return new ScoreDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is a RunActivity, and only a weak
        // reference is kept.
        activityRef = new WeakReference<>((RunActivity) context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        LayoutInflater inflater;

        // Covers the case where onAttach has not set the reference; the same RunActivity cast
        // applies.
        if (activityRef == null) {
            activityRef = new WeakReference<>((RunActivity) getActivity());
        }

        // SCREEN_ORIENTATION_LOCKED holds the current rotation, so turning the device does not
        // rotate the screen while this request is in effect.
        activityRef.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        if (activityRef == null) {
            builder = new AlertDialog.Builder(getActivity());
            inflater = getActivity().getLayoutInflater();
        } else {
            builder = new AlertDialog.Builder(activityRef.get());
            inflater = (activityRef.get()).getLayoutInflater();
        }

        final View view = inflater.inflate(R.layout.popup_score, null);

        landscapeMode = getArguments().getBoolean("landscape_mode");

        builder.setView(view);
        builder.setIcon(R.drawable.dialog_icon);

        // play_result 2 sets isWon and -2 sets isBest. Any other value sets neither, which selects
        // the continue and quit buttons below.
        boolean isWon = getArguments().getInt("play_result") == 2;
        boolean isBest = getArguments().getInt("play_result") == -2;

        boolean concatenateStrings = getArguments().getBoolean("concatenate_strings");

        // Example: with concatenate_strings true, nback_level 3 and play_result 2, the title is
        // the "title" resource string, a space, "4" and score_msg_back. play_result -2 gives "2"
        // instead, and any other result gives "3". Without concatenation only the "title" resource
        // id is resolved.
        String title;
        if (concatenateStrings) {
            title = getString(getArguments().getInt("title")).concat(" ");
            int nbackLevel = getArguments().getInt("nback_level");

            if (isWon) {
                nbackLevel++;
            } else if (isBest) {
                nbackLevel--;
            }
            title = title.concat(Integer.toString(nbackLevel)).concat(getString(R.string.score_msg_back));
        } else {
            title = getString(getArguments().getInt("title"));
        }

        builder.setTitle(title);
        // Not cancelable, so back presses and outside touches do not close the dialog and the user
        // leaves through a button.
        builder.setCancelable(false);

        positionScore = new Score(Parcel.obtain());
        bundlePosition = getArguments();
        // getParcelable returns null when "scorePosition" is absent, and a null or switched-off
        // Score hides the whole position row.
        if (bundlePosition != null) positionScore = bundlePosition.getParcelable("scorePosition");
        if (positionScore != null && positionScore.getOn()) {
            posHitsView = view.findViewById(R.id.popup_position_hits);
            // Locale.US fixes the dot as the decimal separator, and %.2f rounds to two places:
            // 0.875 shows as "0.88" and an unset -1 as "-1.00".
            posHitsView.setText(String.format(Locale.US, "%.2f", positionScore.getHits()));
            posFalseView = view.findViewById(R.id.popup_position_false_alarms);
            posFalseView.setText(String.format(Locale.US, "%.2f", positionScore.getFalseAlarms()));
            posScoreView = view.findViewById(R.id.popup_position_score);
            posScoreView.setText(String.format(Locale.US, "%.2f", positionScore.getScore()));
        } else {
            posLayout = view.findViewById(R.id.popup_position_row);
            posLayout.setVisibility(View.GONE);
        }

        // The sound, color and image rows repeat the position logic, using the keys "scoreSound",
        // "scoreColor" and "scoreImage".
        soundScore = new Score(Parcel.obtain());
        bundleSound = getArguments();
        if (bundleSound != null) soundScore = bundleSound.getParcelable("scoreSound");
        if (soundScore != null && soundScore.getOn()) {
            soundHitsView = view.findViewById(R.id.popup_sound_hits);
            soundHitsView.setText(String.format(Locale.US, "%.2f", soundScore.getHits()));
            soundFalseView = view.findViewById(R.id.popup_sound_false_alarms);
            soundFalseView.setText(String.format(Locale.US, "%.2f", soundScore.getFalseAlarms()));
            soundScoreView = view.findViewById(R.id.popup_sound_score);
            soundScoreView.setText(String.format(Locale.US, "%.2f", soundScore.getScore()));
        } else {
            soundLayout = view.findViewById(R.id.popup_sound_row);
            soundLayout.setVisibility(View.GONE);
        }

        colorScore = new Score(Parcel.obtain());
        bundleColor = getArguments();
        if (bundleColor != null) colorScore = bundleColor.getParcelable("scoreColor");
        if (colorScore != null && colorScore.getOn()) {
            colorHitsView = view.findViewById(R.id.popup_color_hits);
            colorHitsView.setText(String.format(Locale.US, "%.2f", colorScore.getHits()));
            colorFalseView = view.findViewById(R.id.popup_color_false_alarms);
            colorFalseView.setText(String.format(Locale.US, "%.2f", colorScore.getFalseAlarms()));
            colorScoreView = view.findViewById(R.id.popup_color_score);
            colorScoreView.setText(String.format(Locale.US, "%.2f", colorScore.getScore()));
        } else {
            colorLayout = view.findViewById(R.id.popup_color_row);
            colorLayout.setVisibility(View.GONE);
        }

        imageScore = new Score(Parcel.obtain());
        bundleImage = getArguments();
        if (bundleImage != null) imageScore = bundleImage.getParcelable("scoreImage");
        if (imageScore != null && imageScore.getOn()) {
            imageHitsView = view.findViewById(R.id.popup_image_hits);
            imageHitsView.setText(String.format(Locale.US, "%.2f", imageScore.getHits()));
            imageFalseView = view.findViewById(R.id.popup_image_false_alarms);
            imageFalseView.setText(String.format(Locale.US, "%.2f", imageScore.getFalseAlarms()));
            imageScoreView = view.findViewById(R.id.popup_image_score);
            imageScoreView.setText(String.format(Locale.US, "%.2f", imageScore.getScore()));
        } else {
            imageLayout = view.findViewById(R.id.popup_image_row);
            imageLayout.setVisibility(View.GONE);
        }

        // Each listener first calls the matching RunActivity method and then dismisses. The
        // activity is fetched from the weak reference at press time rather than captured.
        if (activityRef != null) {
            positiveClickListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activityRef.get().positiveClick();
                    ScoreDialogFragment.this.dismiss();
                }
            });

            neutralClickListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activityRef.get().neutralClick();
                    ScoreDialogFragment.this.dismiss();
                }
            });


            negativeClickListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activityRef.get().negativeClick();
                    ScoreDialogFragment.this.dismiss();
                }
            });
        } else {
            // This set reaches the host through the ScoreDialogClicks interface, so getActivity()
            // must implement it or the cast throws.
            positiveClickListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((ScoreDialogClicks) getActivity()).positiveClick();
                    ScoreDialogFragment.this.dismiss();
                }
            });

            neutralClickListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((ScoreDialogClicks) getActivity()).neutralClick();
                    ScoreDialogFragment.this.dismiss();
                }
            });

            negativeClickListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((ScoreDialogClicks) getActivity()).negativeClick();
                    ScoreDialogFragment.this.dismiss();
                }
            });
        }


        // The positive label is prev_level for isBest. For isWon it is fragment_home, a space, the
        // next level and score_msg_back2 (nback_level 3 shows "4"). Otherwise it is continue_play.
        // All three use positiveClickListener.
        if (isBest) {
            builder.setPositiveButton(R.string.prev_level, positiveClickListener);
        } else if (isWon) {
            builder.setPositiveButton(
                    getString(R.string.fragment_home).concat(" ")
                            .concat(Integer.toString(getArguments().getInt("nback_level") + 1))
                            .concat(getString(R.string.score_msg_back2)), positiveClickListener);
        } else {
            builder.setPositiveButton(R.string.continue_play, positiveClickListener);
        }

        // After a win the negative slot becomes a replay button for the current level, bound to
        // neutralClickListener, so a replay press calls neutralClick. Otherwise it is the quit
        // button calling negativeClick. No neutral button is set on the builder.
        if (isWon) {
            builder.setNegativeButton(
                    getString(R.string.replay).concat(" ")
                            .concat(Integer.toString(getArguments().getInt("nback_level")))
                            .concat(getString(R.string.score_msg_back2)), neutralClickListener);

        } else {
            builder.setNegativeButton(R.string.quit_play, negativeClickListener);
        }

        //noinspection SpellCheckingInspection
        dialog = new WeakReference<>(builder.create());

        // The field is assigned just before returning, so onStart finds it set after a normal
        // onCreateDialog.
        return dialog.get();
    }

    @Override
    public void onDestroyView() {
        // Clears the view and score fields, then drops the activity reference, all before the
        // superclass call.
        clearViews();
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        // If getView() is null or not a ViewGroup, this step is skipped.
        if (getView() instanceof ViewGroup) {
            ((ViewGroup) getView()).removeAllViews();
        }
        super.onDestroyView();
    }

    /**
     * Every dismissal starts a one-shot idle ticker on the main looper.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        startIdleTicker(Looper.getMainLooper());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // All three listeners are set in onCreateDialog, which runs before onStart. Each is passed
        // the created dialog through clearOnDetach.
        if (dialog != null) {
            positiveClickListener.clearOnDetach(dialog.get());
            neutralClickListener.clearOnDetach(dialog.get());
            negativeClickListener.clearOnDetach(dialog.get());
        } else {
            // Logged when onStart runs without onCreateDialog having set the dialog reference.
            Log.w("ALERTDIALOG", "null");
        }
    }

    /**
     * Adds the dialog with FragmentTransaction.commitAllowingStateLoss() instead of commit(),
     * and logs an IllegalStateException instead of throwing it.
     */
    @Override
    public void show(FragmentManager fm, String tag) {
        try {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(this, tag);
            // commitAllowingStateLoss lets the add go through even after the host has saved its
            // state. The cost is that the dialog may not be restored if that saved state is used
            // later.
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // When the transaction throws IllegalStateException, the dialog is not shown and
            // nothing propagates to the caller.
            Log.d("ScoreDialogFragment", "Exception", e);
        }
    }

    public interface ScoreDialogClicks {
        // Implemented by the host activity; called when the dialog buttons are pressed
        void positiveClick();

        void neutralClick();

        void negativeClick();
    }

}
