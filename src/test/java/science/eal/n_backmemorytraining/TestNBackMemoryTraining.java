package science.eal.n_backmemorytraining;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

/**
 * The host's part under Robolectric, which takes this class in place of the app's application:
 * a device starts the manifest's FirebaseInitProvider before the application; Robolectric does not.
 */
public class TestNBackMemoryTraining extends NBackMemoryTraining {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, BuildConfig.APPLICATION_ID + ".firebaseinitprovider");
        super.onCreate();
    }
}
