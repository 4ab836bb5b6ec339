/*
 * Shows a confirmation dialog before saved scores are cleared from one table. The table is chosen
 * by the "whichTable" argument: 1 for standard and 2 for fast. Proceed passes that number to
 * continueClick on the HomeScreen received through passWeakRef, cast to RemoveDataClicks. Cancel
 * only dismisses. Arguments must be set before the dialog is created, and passWeakRef must run
 * before Proceed is pressed. Dismissing clears both the activity reference and the dialog
 * reference.
 */
package science.eal.n_backmemorytraining;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class ClearDataWarningFragment extends DialogFragment {

    private int mWhichTable;
    private WeakReference<HomeScreen> activityRef;

    /**
     * The static accessors give the anonymous listeners below the fragment's current fields at the
     * moment of the click.
     */
    public static int getWhichTable(ClearDataWarningFragment clearDataWarningFragment) {
        return clearDataWarningFragment.mWhichTable;
    }

    public static WeakReference getActivityRef(ClearDataWarningFragment clearDataWarningFragment) {
        return clearDataWarningFragment.activityRef;
    }

    /**
     * The host implements this interface to receive the table number once the user confirms.
     */
    public interface RemoveDataClicks {
        void continueClick(int whichTable);
    }

    private DetachableClickListener positiveClickListener;
    private DetachableClickListener negativeClickListener;
    private WeakReference<AlertDialog> dialog;


    public static ClearDataWarningFragment newInstance() {
        return new ClearDataWarningFragment();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must be non-null. If the "whichTable" key is missing, getInt returns 0,
        // no case below matches, and the message keeps the layout's text.
        mWhichTable = getArguments().getInt("whichTable");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.clear_data_warning, null);
        builder.setView(rootView);    //inflate custom layout

        builder.setIcon(R.drawable.dialog_icon);
        builder.setTitle(R.string.clear_data);

        final TextView textView = rootView.findViewById(R.id.warning_message);

        switch (mWhichTable) {
            case 1:
                textView.setText(R.string.clear_standard_data_warning);
                break;
            case 2:
                textView.setText(R.string.clear_fast_data_warning);
                break;
        }

        // The activity is looked up at click time, not at creation. If passWeakRef never ran,
        // activityRef is null here. If the HomeScreen does not implement RemoveDataClicks, the
        // cast throws.
        positiveClickListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((RemoveDataClicks) getActivityRef(ClearDataWarningFragment.this).get()).continueClick(getWhichTable(ClearDataWarningFragment.this));
            }
        });

        negativeClickListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });

        builder.setPositiveButton(R.string.proceed, positiveClickListener);
        builder.setNegativeButton(R.string.cancel, negativeClickListener);

        // Only a weak reference is kept; the dialog returned here is the one the fragment shows.
        dialog = new WeakReference<>(builder.create());

        return dialog.get();
    }


    @Override
    public void onDestroyView() {
        if (getView() instanceof ViewGroup) {
            ((ViewGroup) getView()).removeAllViews();
        }
        super.onDestroyView();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Both references are released on dismiss. Reusing this instance needs passWeakRef again
        // before Proceed can reach the activity.
        if (activityRef != null) {
            activityRef.clear();
        }
        activityRef = null;
        if (this.dialog != null) {
            this.dialog.clear();
        }
        this.dialog = null;
        super.onDismiss(dialog);
    }


    @Override
    public void onStart() {
        super.onStart();
        // onStart follows onCreateDialog, so the dialog exists here and both listeners get it
        // through clearOnDetach. After onDismiss has set dialog to null, only a warning is logged.
        if (dialog != null) {
            positiveClickListener.clearOnDetach(dialog.get());
            negativeClickListener.clearOnDetach(dialog.get());
        } else {
            Log.w("ALERTDIALOG", "null");
        }
    }


    public void passWeakRef(WeakReference<HomeScreen> activity) {
        // Builds a fresh WeakReference, so clearing it in onDismiss leaves the caller's reference
        // untouched.
        activityRef = new WeakReference<>(activity.get());
    }

}
