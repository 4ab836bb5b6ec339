package science.eal.n_backmemorytraining;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * {@link ContentProvider} of the app, which handles all the database interactions.
 */
public class NbackProvider extends ContentProvider {
    /**
     * Tag for the log messages
     */
    private static final String LOG_TAG = NbackProvider.class.getSimpleName();

    /**
     * URI matcher code for the content URI for the standard table
     */
    private static final int STANDARD_GAMES = 100;

    /**
     * URI matcher code for the content URI for a single row in the standard table
     */
    private static final int STANDARD_GAME_ID = 101;

    /**
     * URI matcher code for the content URI for the fast table
     */
    private static final int FAST_GAMES = 200;

    /**
     * URI matcher code for the content URI for a single row in the fast table
     */
    private static final int FAST_GAME_ID = 201;

    /**
     * URI matcher code for the content URI for the manual table
     */
    private static final int MANUAL_GAMES = 300;

    /**
     * URI matcher code for the content URI for a single row in the manual table
     */
    private static final int MANUAL_GAME_ID = 301;

    /**
     * UriMatcher object to match a content URI to a corresponding code.
     * The input passed into the constructor represents the code to return for the root URI.
     * It's common to use NO_MATCH as the input for this case.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Static initializer. This is run the first time anything is called from this class.
    static {
        // The calls to addURI() go here, for all of the content URI patterns that the provider
        // should recognize. All paths added to the UriMatcher have a corresponding code to return
        // when a match is found.


        // The content URI of the form "content://science.eal.n_backmemorytraining/standard_table" will map to the
        // integer code {@link #STANDARD_GAMES}. This URI is used to provide access to MULTIPLE rows
        // of the standard table.
        sUriMatcher.addURI("science.eal.n_backmemorytraining", "standard_table", STANDARD_GAMES);

        // The content URI of the form "content://science.eal.n_backmemorytraining/standard_table/#" will map to the
        // integer code {@link #STANDARD_GAME_ID}. This URI is used to provide access to ONE single row
        // of the standard table.
        //
        // In this case, the "#" wildcard is used where "#" can be substituted for an integer.
        // For example, "content://science.eal.n_backmemorytraining/standard_table/3" matches, but
        // "content://science.eal.n_backmemorytraining/standard_table" (without a number at the end)
        // doesn't match.
        sUriMatcher.addURI("science.eal.n_backmemorytraining", "standard_table/#", STANDARD_GAME_ID);

        // The content URI of the form "content://science.eal.n_backmemorytraining/fast_table" will map to the
        // integer code {@link #FAST_GAMES}. This URI is used to provide access to MULTIPLE rows
        // of the fast table.
        sUriMatcher.addURI("science.eal.n_backmemorytraining", "fast_table", FAST_GAMES);

        // The content URI of the form "content://science.eal.n_backmemorytraining/fast_table/#" will map to the
        // integer code {@link #FAST_GAME_ID}. This URI is used to provide access to ONE single row
        // of the fast table.
        //
        // In this case, the "#" wildcard is used where "#" can be substituted for an integer.
        // For example, "content://science.eal.n_backmemorytraining/fast_table/3" matches, but
        // "content://science.eal.n_backmemorytraining/fast_table" (without a number at the end)
        // doesn't match.
        sUriMatcher.addURI("science.eal.n_backmemorytraining", "fast_table/#", FAST_GAME_ID);

        // The content URI of the form "content://science.eal.n_backmemorytraining/manual_table" will map to the
        // integer code {@link #MANUAL_GAMES}. This URI is used to provide access to MULTIPLE rows
        // of the manual table.
        sUriMatcher.addURI("science.eal.n_backmemorytraining", "manual_table", MANUAL_GAMES);

        // The content URI of the form "content://science.eal.n_backmemorytraining/manual_table/#" will map to the
        // integer code {@link #MANUAL_GAME_ID}. This URI is used to provide access to ONE single row
        // of the manual table.
        //
        // In this case, the "#" wildcard is used where "#" can be substituted for an integer.
        // For example, "content://science.eal.n_backmemorytraining/manual_table/3" matches, but
        // "content://science.eal.n_backmemorytraining/manual_table" (without a number at the end)
        // doesn't match.
        sUriMatcher.addURI("science.eal.n_backmemorytraining", "manual_table/#", MANUAL_GAME_ID);
    }

    /**
     * Database helper object
     */
    private DatabaseHelper mDbHelper;

    /**
     * Cached in onCreate and used by query, insert, update and delete to reach the ContentResolver
     * for change notifications.
     */
    private Context context;

    /**
     * Initialize the provider and the database helper object.
     */
    @Override
    public boolean onCreate() {
        // Create and initialize a DbHelper object to gain access to the database.
        mDbHelper = new DatabaseHelper(getContext());
        // Every other method needs this context for getContentResolver(), so it must be set before
        // any of them runs.
        context = getContext();
        return true;
    }

    /**
     * Perform the query for the given URI. Use the given projection, selection, selection arguments, and sort order.
     *
     * @param uri           The URI to query
     * @param projection    The columns to include in each row
     * @param selection     The columns to use for filtering, similar to a WHERE SQL statement
     * @param selectionArgs The values for filtering
     * @param sortOrder     How to order the rows returned
     * @return Cursor containing the queried data
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Get readable database
        SQLiteDatabase database = mDbHelper.getReadableDatabase();

        // This cursor will hold the result of the query
        Cursor cursor;

        // URIs not registered in the static block give NO_MATCH and fall through to the default
        // branch, which throws.
        int match = sUriMatcher.match(uri);
        switch (match) {
            case STANDARD_GAMES:
                // Query the table directly with the given parameters.
                cursor = database.query("standard_table", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // For every single-row case the caller's selection and selectionArgs are replaced, so
            // any filter the caller passed is ignored. The "#" pattern ensures the last segment is
            // numeric, which parseId needs; e.g. ".../standard_table/3" becomes "_id=?" with
            // {"3"}.
            case STANDARD_GAME_ID:
                // Extract out the ID from the URI
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                // Perform a query on the table for the given ID.
                cursor = database.query("standard_table", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case FAST_GAMES:
                // Query the table directly with the given parameters.
                cursor = database.query("fast_table", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case FAST_GAME_ID:
                // Extract out the ID from the URI
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                // Perform a query on the table for the given ID.
                cursor = database.query("fast_table", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // manual_table cursors are returned without a notification URI. Writes to manual_table
            // never call notifyChange either, so its observers are never told about changes.
            case MANUAL_GAMES:
                // Query the table directly with the given parameters; no notification URI is set.
                return database.query("manual_table", projection, selection, selectionArgs, null, null, sortOrder);
            case MANUAL_GAME_ID:
                // Extract out the ID from the URI
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                // Perform a query on the table for the given ID; no notification URI is set.
                return database.query("manual_table", projection, selection, selectionArgs, null, null, sortOrder);
            // Only the six registered patterns are queryable; anything else is the caller's error.
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }

        // Set notification URI on the Cursor to know when the data changes (so views can be updated with the correct data)
        cursor.setNotificationUri(context.getContentResolver(), uri);

        // Return the cursor
        return cursor;
    }

    /**
     * Return the MIME type of data for the content URI.
     *
     * @param uri The URI to query
     */
    @Override
    public String getType(@NonNull Uri uri) {
        // The "dir" types go with whole-table URIs and the "item" types with URIs that end in a
        // row ID; both use the same subtype per table.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case STANDARD_GAMES:
                return "vnd.android.cursor.dir/science.eal.n_backmemorytraining/standard_table";
            case STANDARD_GAME_ID:
                return "vnd.android.cursor.item/science.eal.n_backmemorytraining/standard_table";
            case FAST_GAMES:
                return "vnd.android.cursor.dir/science.eal.n_backmemorytraining/fast_table";
            case FAST_GAME_ID:
                return "vnd.android.cursor.item/science.eal.n_backmemorytraining/fast_table";
            case MANUAL_GAMES:
                return "vnd.android.cursor.dir/science.eal.n_backmemorytraining/manual_table";
            case MANUAL_GAME_ID:
                return "vnd.android.cursor.item/science.eal.n_backmemorytraining/manual_table";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Insert new data into the provider with the given ContentValues.
     *
     * @param uri           The URI to insert the data to
     * @param contentValues The data to insert
     * @return The new content URI for the specific row
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        int match = sUriMatcher.match(uri);
        switch (match) {
            case STANDARD_GAMES:
                // standard_table and fast_table inserts require a non-null "date" value. A null
                // contentValues throws here with a NullPointerException instead.
                String date = contentValues.getAsString("date");
                if (date == null) {
                    throw new IllegalArgumentException("Invalid date/time...");
                }
                // Observers are notified after the row is written, and only when it is.
                Uri newUri = insertData(uri, "standard_table", contentValues);
                if (newUri != null)
                    context.getContentResolver().notifyChange(uri, null);
                return newUri;
            case FAST_GAMES:
                // Reads the "date" key, the same requirement as for standard_table.
                date = contentValues.getAsString("date");
                if (date == null) {
                    throw new IllegalArgumentException("Invalid date/time...");
                }
                newUri = insertData(uri, "fast_table", contentValues);
                if (newUri != null)
                    context.getContentResolver().notifyChange(uri, null);
                return newUri;
            // manual_table inserts skip both the "date" check and the change notification.
            case MANUAL_GAMES:
                return insertData(uri, "manual_table", contentValues);
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }
    }

    /**
     * Insert a row into the database with the given content values. Return the new content URI
     * for that specific row in the database.
     */
    private Uri insertData(Uri uri, String tableName, ContentValues values) {
        // Get writeable database
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        // Insert the new row, returning the primary key value of the new row
        long id = database.insert(tableName, null, values);
        // If the ID is -1, then the insertion failed. Log an error and return null.
        if (id == -1) {
            // The caller receives null on failure and must check for it before using the returned
            // URI.
            Log.e(LOG_TAG, "Failed to insert row for " + uri);
            return null;
        }

        // Return the new URI with the ID (of the newly inserted row) appended at the end
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Update data in the provider with the given ContentValues.
     *
     * @param uri           The URI to update
     * @param contentValues The new data
     * @param selection     The columns to use for filtering, similar to a WHERE SQL statement
     * @param selectionArgs The values for filtering
     * @return The number of updated rows
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // Only the whole-table and single-row URIs of the three tables are accepted. For
        // whole-table URIs a null selection updates every row of the table.
        int match = sUriMatcher.match(uri);
        switch (match) {
            case STANDARD_GAMES:
                // The notification is sent after updateData runs, and only when rows changed.
                int rows = updateData(uri, "standard_table", contentValues, selection, selectionArgs);
                if (rows > 0)
                    context.getContentResolver().notifyChange(uri, null);
                return rows;
            case STANDARD_GAME_ID:
                // Extract out the ID from the URI
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                rows = updateData(uri, "standard_table", contentValues, selection, selectionArgs);
                if (rows > 0)
                    context.getContentResolver().notifyChange(uri, null);
                return rows;
            case FAST_GAMES:
                rows = updateData(uri, "fast_table", contentValues, selection, selectionArgs);
                if (rows > 0)
                    context.getContentResolver().notifyChange(uri, null);
                return rows;
            case FAST_GAME_ID:
                // Extract out the ID from the URI
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                rows = updateData(uri, "fast_table", contentValues, selection, selectionArgs);
                if (rows > 0)
                    context.getContentResolver().notifyChange(uri, null);
                return rows;
            case MANUAL_GAMES:
                return updateData(uri, "manual_table", contentValues, selection, selectionArgs);
            case MANUAL_GAME_ID:
                // Extract out the ID from the URI
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                return updateData(uri, "manual_table", contentValues, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }
    }

    /**
     * Update rows in the database with the given ContentValues. Apply the changes to the rows
     * specified in the selection and selection arguments (which could be 0 or 1 or more rows).
     * Return the number of rows that were successfully updated.
     */
    private int updateData(@NonNull Uri uri, String tableName, ContentValues values, String selection, String[] selectionArgs) {
        // If there are no values to update, then don't try to update the database
        if (values.size() == 0) {
            // SQLiteDatabase.update throws IllegalArgumentException when values is empty, so an
            // empty set short-circuits to 0 rows.
            return 0;
        }
        // Get writeable database
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        // Perform the update on the database and get the number of rows affected
        return database.update(tableName, values, selection, selectionArgs);
    }

    /**
     * Delete data from the provider with the given selection and selection arguments.
     *
     * @param uri           The URI to delete data from
     * @param selection     The columns to use for filtering, similar to a WHERE SQL statement
     * @param selectionArgs The values for filtering
     * @return The number of deleted rows
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // The writable database is opened before the URI is checked, so an unknown URI still opens
        // it and then throws.
        final int match = sUriMatcher.match(uri);
        // Get writeable database
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        switch (match) {
            // A null selection deletes every row of the table and returns how many were removed.
            case STANDARD_GAMES:
                // Delete all rows that match the selection and selection args, then notify
                int rows = database.delete("standard_table", selection, selectionArgs);
                context.getContentResolver().notifyChange(uri, null);
                return rows;
            case STANDARD_GAME_ID:
                // Delete a single row given by the ID in the URI
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                // Delete a single row given by the ID in the URI
                rows = database.delete("standard_table", selection, selectionArgs);
                context.getContentResolver().notifyChange(uri, null);
                return rows;
            case FAST_GAMES:
                // Delete all rows that match the selection and selection args
                rows = database.delete("fast_table", selection, selectionArgs);
                context.getContentResolver().notifyChange(uri, null);
                return rows;
            case FAST_GAME_ID:
                // Delete a single row given by the ID in the URI
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                // Delete a single row given by the ID in the URI
                rows = database.delete("fast_table", selection, selectionArgs);
                context.getContentResolver().notifyChange(uri, null);
                return rows;
            // manual_table deletes never call notifyChange, which matches its cursors having no
            // notification URI.
            case MANUAL_GAMES:
                // Delete all rows that match the selection and selection args
                return database.delete("manual_table", selection, selectionArgs);
            case MANUAL_GAME_ID:
                // Delete a single row given by the ID in the URI
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};

                // Delete a single row given by the ID in the URI
                return database.delete("manual_table", selection, selectionArgs);
            default:
                // Every URI not handled above is rejected, including ones that match no pattern at
                // all.
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }
    }
}
