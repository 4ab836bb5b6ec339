package science.eal.n_backmemorytraining;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import science.eal.n_backmemorytraining.billing.AppBilling2;

/** What the tests do in the host's place: let time pass, follow started activities, pay. */
final class Host {
    private Host() {
    }

    /** Lets about ms of real and main-looper time pass, so background work and delayed posts run. */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The intent of the next activity that from started, or null. */
    static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** Builds and shows the activity that from started last; fails if it is not of the given class. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = next(from);
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the billing of a HomeScreen a purchase of product remove_ads_N made in this session. */
    static void pay(HomeScreen home, int option) throws Exception {
        Field field = HomeScreen.class.getDeclaredField("appBilling");
        field.setAccessible(true);
        Purchase purchase = new Purchase("{\"productId\":\"remove_ads_" + option
                + "\",\"purchaseState\":1,\"acknowledged\":true,\"purchaseToken\":\"token\"}", "");
        ((AppBilling2) field.get(home)).onPurchasesUpdated(BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));
        run(100);
    }

    private static final String[] SCORES = {"position_score", "sound_score", "color_score", "image_score"};

    /** Stores a finished run's scores (position, sound, colour, then image if given) in the given table, as RunActivity does. */
    static void storeRun(Uri table, String date, int level, double... scores) {
        ContentValues v = new ContentValues();
        v.put("date", date);
        v.put("n_back_level", level);
        for (int i = 0; i < scores.length; i++) v.put(SCORES[i], scores[i]);
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
    }
}
