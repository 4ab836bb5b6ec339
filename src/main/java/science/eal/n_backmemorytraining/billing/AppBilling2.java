/*
 * Runs one billing connection per activity lifetime. onCreate builds the client and connects; a
 * successful setup queries the owned in-app purchases. Each purchased one is acknowledged if
 * needed and flagged, and the check always closes with queryFinished, whether setup succeeded or
 * not. A purchase started through purchaseRemoveAds comes back through onPurchasesUpdated and
 * takes the same handling path, with selfChecked true instead of false. Every result crosses to
 * the UI thread through onMain before it touches HomeScreen's static flags. onDestroy ends the
 * connection and drops the activity, so later callbacks do nothing.
 */
package science.eal.n_backmemorytraining.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import science.eal.n_backmemorytraining.HomeScreen;

/**
 * Play billing for the remove-ads options. It marks owned products in HomeScreen.whichPurchase,
 * turns premium on through HomeScreen.removeAds and ends each check with premiumCheckFinished.
 * Where billing is unavailable the check ends unpaid.
 */
public class AppBilling2 implements BillingClientStateListener, PurchasesUpdatedListener {

    // One product per HomeScreen.whichPurchase index; the dialog offers no option for index 1.
    static final List<String> PRODUCT_IDS = Arrays.asList("remove_ads_0", "remove_ads_1",
            "remove_ads_2", "remove_ads_3", "remove_ads_4", "remove_ads_5", "remove_ads_6");

    /**
     * Null after onDestroy. onMain and the launch step check it, so a late callback neither
     * touches a gone activity nor launches from one.
     */
    private Activity activity;
    private BillingClient billingClient;

    public AppBilling2(Activity activity) {
        this.activity = activity;
    }

    // Connects; onBillingSetupFinished then queries what is owned.
    public void onCreate() {
        // A client that already exists is reused, so a second onCreate only reconnects.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        }
        billingClient.startConnection(this);
    }

    public void onDestroy() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        activity = null;
    }

    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    // Starts the purchase of the product for this whichPurchase index.
    public void purchaseRemoveAds(int option) {
        // option indexes PRODUCT_IDS, so it must be 0 to 6. billingClient is used without a check,
        // so call this only between onCreate and onDestroy.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(PRODUCT_IDS.get(option)))
                .setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (result, skuDetails) -> onMain(() -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && skuDetails != null && !skuDetails.isEmpty() && activity != null) {
                // Only the first returned details are used, since exactly one product was asked
                // for.
                billingClient.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(0)).build());
            }
        }));
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Products already owned are passed with selfChecked false; purchases made in this
            // session pass true.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> onMain(() -> {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase, false);
                }
                // Runs after the loop, so premiumCheckFinished sees every owned product already
                // flagged.
                queryFinished();
            }));
        } else {
            onMain(this::queryFinished);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    // A purchase made in this session; a test may hand one in here.
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A purchase the user cancels or that fails reports another code and changes nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            onMain(() -> {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase, true);
                }
            });
        }
    }

    private void handlePurchase(Purchase purchase, boolean selfChecked) {
        // Pending purchases flag nothing here.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // The acknowledgement result is ignored.
        if (!purchase.isAcknowledged() && billingClient != null) {
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> { });
        }
        for (String sku : purchase.getSkus()) {
            // Product ids not in PRODUCT_IDS give -1 and are skipped.
            int index = PRODUCT_IDS.indexOf(sku);
            if (index >= 0) {
                HomeScreen.whichPurchase[index] = true;
            }
        }
        // Any other activity gets only the flags.
        if (activity instanceof HomeScreen) {
            ((HomeScreen) activity).removeAds(selfChecked);
        }
    }

    private void queryFinished() {
        // Set even when the activity is not a HomeScreen, so this flag alone tells that the check
        // has ended.
        HomeScreen.purchaseQueryFinished = true;
        if (activity instanceof HomeScreen) {
            ((HomeScreen) activity).premiumCheckFinished();
        }
    }

    // Billing callbacks may arrive off the main thread; HomeScreen is only touched on it.
    private void onMain(Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
