/*
 * Runs a one-off check of HomeScreen's user data. A STANDARD_LOADER query comes first, and its
 * result starts a FAST_LOADER query. Either result can set the level to 2, in both the nback_level
 * preference and a ManualEntry column, when the mode matches and HomeScreen.isNewDay holds for
 * this fragment's creation stamp and the last row's date. passData or onAttach supplies the
 * activity and preferences, both held weakly. onCreate stamps the time and starts the first
 * loader, onLoadFinished checks and chains, and destroy tears everything down after the fast pass
 * or when the view goes away.
 */
package science.eal.n_backmemorytraining;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TaskFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private WeakReference<HomeScreen> activity;
    private WeakReference<SharedPreferences> sharedPref;
    /**
     * Holds only the loader returned for STANDARD_LOADER; the fast loader is reached only through
     * the loader manager.
     */
    private CursorLoader cursorLoader;
    private int mode;
    /**
     * Becomes true once the first fast result has been handled.
     */
    private boolean ranOnce = false;
    private boolean isDestroying = false;
    /**
     * The creation time as HH:mm dd.MM.yyyy in the US locale; both isNewDay checks compare against
     * this one value.
     */
    private String timeStamp;

    public void passData(Context context, SharedPreferences sharedPreferences, int mode) {
        // A context that is not a HomeScreen leaves activity as it was; onAttach fills it in if it
        // is still null.
        if (context instanceof HomeScreen) {
            activity = new WeakReference<>((HomeScreen) context);
        }
        sharedPref = new WeakReference<>(sharedPreferences);
        this.mode = mode;
    }

    private void destroy() {
        // Each reference is checked for null, so a second call, such as onDestroyView after the
        // fast pass, does nothing.
        if (activity != null) {
            if (cursorLoader != null) {
                cursorLoader.cancelLoadInBackground();
                cursorLoader.cancelLoad();
                cursorLoader.reset();
                activity.get().getSupportLoaderManager().destroyLoader(cursorLoader.getId());
            }
            activity.clear();
            activity = null;
        }

        if (sharedPref != null) {
            sharedPref.clear();sharedPref = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (activity == null && context instanceof HomeScreen) {
            activity = new WeakReference<>((HomeScreen) context);
        }
        // destroy clears both references on a configuration change, so the preferences are taken
        // again here, as activity is above, for onLoadFinished.
        if (sharedPref == null) {
            sharedPref = new WeakReference<>(PreferenceManager.getDefaultSharedPreferences(activity.get().getApplicationContext()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps timeStamp, mode, ranOnce and isDestroying across configuration
        // changes.
        this.setRetainInstance(true);
        if (!isDestroying){
            // timestamp of create
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US);
            Date resultdate = new Date(System.currentTimeMillis());
            timeStamp = sdf.format(resultdate);

            // initLoader calls onCreateLoader when no loader has this id and otherwise reuses the
            // existing one. The cast holds because onCreateLoader returns a CursorLoader for this
            // id.
            cursorLoader = (CursorLoader) activity.get().getSupportLoaderManager().initLoader(HomeScreen.STANDARD_LOADER, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case HomeScreen.STANDARD_LOADER:
                // Neither query has a selection or sort order, so onLoadFinished looks at whatever
                // row the provider returns last.
                return new CursorLoader(activity.get(), UserDataContract.StandardEntry.CONTENT_URI,
                        HomeScreen.standardProjection, null,
                        null, null);

            case HomeScreen.FAST_LOADER:
                return new CursorLoader(activity.get(), UserDataContract.FastEntry.CONTENT_URI,
                        HomeScreen.fastProjection, null,
                        null, null);

            default:
                // An invalid id was passed in
                return null;
        }
    }

    @Override
    public void onDestroyView() {
        // Set before destroy, so a later onCreate will not start the loader chain again.
        isDestroying = true;
        super.onDestroyView();

        // free memory
        destroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ContentValues values;
        switch (loader.getId()) {
            case HomeScreen.STANDARD_LOADER:
                try {
                    // check if it is the first login on a new day
                    if (cursor != null && cursor.moveToLast()
                            && HomeScreen.isNewDay(timeStamp, cursor.getString(cursor.getColumnIndex("date")))
                            && mode == HomeScreen.STANDARD_MODE) {
                        values = new ContentValues();
                        // The column gets the int 2, while the nback_level preference gets the
                        // string "2".
                        values.put("n_back_level_standard", 2);

                        // change nback_level
                        SharedPreferences.Editor editor = sharedPref.get().edit();
                        editor.putString("nback_level", "2");
                        editor.apply();

                        if (activity.get() != null) {
                            // The same ManualEntry row, chosen by HomeScreen.selectionArgs, is
                            // updated whichever table was read.
                            activity.get().getContentResolver().update(UserDataContract.ManualEntry.CONTENT_URI, // row to update
                                    values, // new values
                                    "_id=?",  // selection clause
                                    HomeScreen.selectionArgs); // selection args
                        }
                    }
                } catch (StaleDataException ignored) {} finally {
                    // A StaleDataException is swallowed and the cursor is closed either way, so
                    // the chain still continues below.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // continue with the fast entries
                if (activity != null) {
                    // Its result comes back to this method under FAST_LOADER. After destroy,
                    // activity is null and the chain stops here.
                    activity.get().getSupportLoaderManager().initLoader(HomeScreen.FAST_LOADER, null, this);
                }
                break;
            case HomeScreen.FAST_LOADER:
                try {
                    // check if it is the first login on a new day
                    if (!ranOnce && cursor != null && cursor.moveToLast()
                            && HomeScreen.isNewDay(timeStamp, cursor.getString(cursor.getColumnIndex("date")))
                            && mode == HomeScreen.FAST_MODE) {
                        values = new ContentValues();
                        values.put("n_back_level_fast", 2);

                        // change nback_level
                        SharedPreferences.Editor editor = sharedPref.get().edit();
                        editor.putString("nback_level", "2");
                        editor.apply();

                        if (activity.get() != null) {
                            activity.get().getContentResolver().update(UserDataContract.ManualEntry.CONTENT_URI, // row to update
                                    values, // new values
                                    "_id=?",  // selection clause
                                    HomeScreen.selectionArgs); // selection args
                        }
                    }
                } catch (StaleDataException ignored) {} finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Set whether or not a reset happened, so any later fast result skips the check.
                ranOnce = true;

                // free memory
                destroy();
                break;
            default:
                // An invalid id was passed in
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
