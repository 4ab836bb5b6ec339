/*
 * Shows a remove-ads dialog that lists purchase options and starts a billing purchase for the
 * option the user taps. The host must hand in a billing object through passAppBilling before a tap
 * can buy anything, and the fragment holds it only through a WeakReference. Each option view is
 * hidden when its HomeScreen.whichPurchase entry is true. Otherwise it gets a click listener that
 * calls removeAds and dismisses once HomeScreen.purchaseQueryFinished is set. The built
 * AlertDialog is also kept weakly, so that onStart can pass it to the cancel listener's
 * clearOnDetach.
 */
package science.eal.n_backmemorytraining;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.Objects;

import science.eal.n_backmemorytraining.billing.AppBilling2;

@SuppressWarnings({"unused", "FieldCanBeLocal", "ConstantConditions"})
public class RemoveAdsFragment extends DialogFragment {

    // Wraps the Cancel handler. It is created in onCreateDialog and used in onStart, so onStart
    // depends on onCreateDialog having run first.
    private DetachableClickListener negativeClickListener;
    private WeakReference<AlertDialog> dialog;

    // Set by passAppBilling or replaced inside removeAds; while it is null, removeAds shows no
    // toast and buys nothing.
    private WeakReference<AppBilling2> appBilling;

    // Static entry used by the listeners for options 2 to 6. It has the same effect as the direct
    // removeAds(0) call made for option 0.
    public static void removeAdsForOption(RemoveAdsFragment removeAdsFragment, int option) {
        removeAdsFragment.removeAds(option);
    }


    public static RemoveAdsFragment newInstance() {
        return new RemoveAdsFragment();
    }

    // Buys only when the billing object is still reachable and isReady() is true. Otherwise it
    // shows the wait toast and prepares billing. If the old object was collected, a fresh
    // AppBilling2 is created and started with onCreate. If it is present but not ready, onCreate
    // runs on it again. The requested option is not stored, so the purchase happens only on a
    // later call made after billing is ready.
    private void removeAds(int option) {
        if (appBilling != null) {
            if (appBilling.get() != null && appBilling.get().isReady()) {
                appBilling.get().purchaseRemoveAds(option);
            } else {
                Toast.makeText(getActivity(), getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                if (appBilling.get() == null) {
                    AppBilling2 billing = new AppBilling2(getActivity());
                    billing.onCreate();
                    appBilling = new WeakReference<>(billing);
                } else if (!appBilling.get().isReady()) {
                    appBilling.get().onCreate();
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_remove_ads, null);

        builder.setView(view);
        builder.setIcon(R.drawable.dialog_icon);
        builder.setTitle(R.string.remove_ads_title);

        try {
            // An Error thrown while logging is caught and ignored, so the dialog is still built.
            // requireNonNull throws a NullPointerException, which is not an Error, when the
            // fragment has no activity.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Objects.requireNonNull((Context) getActivity()));
            Bundle params = new Bundle();
            String fileName = "RemoveAdsFragment.java";
            params.putString("Location", fileName);
            // The event name is the file name before its first dot, "RemoveAdsFragment", and the
            // full file name goes into the "Location" parameter.
            mFirebaseAnalytics.logEvent(fileName.split("\\.")[0], params);
        } catch (Error e) {
        }

        // Pressing Cancel only dismisses the fragment; the wrapped listener receives the created
        // dialog later, in onStart.
        negativeClickListener = DetachableClickListener.wrap(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RemoveAdsFragment.this.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, negativeClickListener);

        TextView adsOption0View = (TextView) view.findViewById(R.id.remove_ads_0);
        TextView adsOption2View = (TextView) view.findViewById(R.id.remove_ads_2);
        TextView adsOption3View = (TextView) view.findViewById(R.id.remove_ads_3);
        TextView adsOption4View = (TextView) view.findViewById(R.id.remove_ads_4);
        TextView adsOption5View = (TextView) view.findViewById(R.id.remove_ads_5);
        TextView adsOption6View = (TextView) view.findViewById(R.id.remove_ads_6);

        // Every option follows one pattern. If whichPurchase is null, the view stays visible with
        // no listener. If the entry for its index is true, the view is hidden. Otherwise a tap
        // buys and dismisses, or shows the wait toast and keeps the dialog open while the purchase
        // query is unfinished.
        if (adsOption0View != null) {
            if (HomeScreen.whichPurchase != null) {
                if (HomeScreen.whichPurchase[0]) {
                    adsOption0View.setVisibility(View.GONE);
                } else {
                    adsOption0View.setOnClickListener(v -> {
                        if(HomeScreen.purchaseQueryFinished) {
                            removeAds(0);
                            RemoveAdsFragment.this.dismiss();
                        } else {
                            Toast.makeText(RemoveAdsFragment.this.getActivity(),
                                    RemoveAdsFragment.this.getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }

        // The whichPurchase index read for each view equals the option number passed on; for
        // example, remove_ads_2 reads whichPurchase[2] and buys option 2.
        if (adsOption2View != null) {
            if (HomeScreen.whichPurchase != null) {
                if (HomeScreen.whichPurchase[2]) {
                    adsOption2View.setVisibility(View.GONE);
                } else {
                    adsOption2View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(HomeScreen.purchaseQueryFinished) {
                                removeAdsForOption(RemoveAdsFragment.this, 2);
                                RemoveAdsFragment.this.dismiss();
                            } else {
                                Toast.makeText(RemoveAdsFragment.this.getActivity(),
                                        RemoveAdsFragment.this.getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }

        if (adsOption3View != null) {
            if (HomeScreen.whichPurchase != null) {
                if (HomeScreen.whichPurchase[3]) {
                    adsOption3View.setVisibility(View.GONE);
                } else {
                    adsOption3View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(HomeScreen.purchaseQueryFinished) {
                                removeAdsForOption(RemoveAdsFragment.this, 3);
                                RemoveAdsFragment.this.dismiss();
                            } else {
                                Toast.makeText(RemoveAdsFragment.this.getActivity(),
                                        RemoveAdsFragment.this.getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }

        if (adsOption4View != null) {
            if (HomeScreen.whichPurchase != null) {
                if (HomeScreen.whichPurchase[4]) {
                    adsOption4View.setVisibility(View.GONE);
                } else {
                    adsOption4View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (HomeScreen.purchaseQueryFinished) {
                                removeAdsForOption(RemoveAdsFragment.this, 4);
                                RemoveAdsFragment.this.dismiss();
                            } else {
                                Toast.makeText(RemoveAdsFragment.this.getActivity(),
                                        RemoveAdsFragment.this.getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }

        if (adsOption5View != null) {
            if (HomeScreen.whichPurchase != null) {
                if (HomeScreen.whichPurchase[5]) {
                    adsOption5View.setVisibility(View.GONE);
                } else {
                    adsOption5View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(HomeScreen.purchaseQueryFinished) {
                                removeAdsForOption(RemoveAdsFragment.this, 5);
                                RemoveAdsFragment.this.dismiss();
                            } else {
                                Toast.makeText(RemoveAdsFragment.this.getActivity(),
                                        RemoveAdsFragment.this.getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }

        if (adsOption6View != null) {
            if (HomeScreen.whichPurchase != null) {
                if (HomeScreen.whichPurchase[6]) {
                    adsOption6View.setVisibility(View.GONE);
                } else {
                    adsOption6View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(HomeScreen.purchaseQueryFinished) {
                                removeAdsForOption(RemoveAdsFragment.this, 6);
                                RemoveAdsFragment.this.dismiss();
                            } else {
                                Toast.makeText(RemoveAdsFragment.this.getActivity(),
                                        RemoveAdsFragment.this.getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }
        //noinspection SpellCheckingInspection
        dialog = new WeakReference<>(builder.create());
        // Only a weak reference is kept here; the returned dialog is the one the DialogFragment
        // holds and shows.
        return dialog.get();
    }

    @Override
    public void onDestroy() {
        // Clears both weak references, so afterwards removeAds does nothing and onStart logs a
        // warning instead of touching the listener.
        if (dialog != null) {
            dialog.clear();
            dialog = null;
        }
        if (appBilling != null) {
            appBilling.clear();
            appBilling = null;
        }

        // If getView() is null or not a ViewGroup, this step is skipped.
        if (getView() instanceof ViewGroup) {
            ((ViewGroup) getView()).removeAllViews();
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (dialog != null) {
            // The dialog field is assigned at the end of onCreateDialog, which runs before
            // onStart, so here the created dialog is handed to the listener.
            negativeClickListener.clearOnDetach(dialog.get());
        } else {
            Log.w("ALERTDIALOG", "null");
        }
    }

    // Must be called by the host before an option is tapped. A weak reference does not keep the
    // billing object alive, so it stays usable only while something else holds it.
    public void passAppBilling(AppBilling2 appBilling) {
        this.appBilling = new WeakReference<>(appBilling);
    }

}
