/*
 * Defines the SQLite database "nback.db" and creates its three tables the first time it is opened.
 * standard_table and fast_table share the same columns: a date, an n-back level, and four modality
 * scores. manual_table stores the training settings in the single row inserted at creation. The
 * version is 1, and upgrades run no statements.
 */
package science.eal.n_backmemorytraining;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // A null cursor factory means the default cursor is used. SQLiteOpenHelper compares
        // DATABASE_VERSION with the version stored in the file to decide between onCreate and
        // onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private static final String DATABASE_NAME = "nback.db";
    private static final int DATABASE_VERSION = 1;


    /**
     * This runs only when the database file does not exist yet. The column defaults below
     * therefore apply to new installs, not to existing databases.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each score defaults to -1. A row inserted without, say, color_score reads -1 there
        // instead of NULL.
        db.execSQL("CREATE TABLE standard_table " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "date TEXT NOT NULL, " +
                "n_back_level INTEGER, " +
                "position_score INTEGER DEFAULT -1, " +
                "sound_score INTEGER DEFAULT -1, " +
                "color_score INTEGER DEFAULT -1, " +
                "image_score INTEGER DEFAULT -1);");

        db.execSQL("CREATE TABLE fast_table " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "date TEXT NOT NULL, " +
                "n_back_level INTEGER, " +
                "position_score INTEGER DEFAULT -1, " +
                "sound_score INTEGER DEFAULT -1, " +
                "color_score INTEGER DEFAULT -1, " +
                "image_score INTEGER DEFAULT -1);");

        // Default settings: level 2 for every mode, 20 trials, a trial length of 2 (REAL, so
        // fractions are allowed), advance at 90, fall back at 70, and 3 matches per modality.
        db.execSQL("CREATE TABLE manual_table " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "previous_mode INTEGER DEFAULT 1, " +
                "n_back_level INTEGER DEFAULT 2, " +
                "n_back_level_standard INTEGER DEFAULT 2, " +
                "n_back_level_fast INTEGER DEFAULT 2, " +
                "num_trials INTEGER DEFAULT 20, " +
                "trial_length REAL DEFAULT 2, " +
                "advance_thresh INTEGER DEFAULT 90, " +
                "fallback_thresh INTEGER DEFAULT 70, " +
                "n_matches_position INTEGER DEFAULT 3, " +
                "n_matches_sound INTEGER DEFAULT 3, " +
                "n_matches_color INTEGER DEFAULT 3, " +
                "n_matches_image INTEGER DEFAULT 3, " +
                "compeletely_random INTEGER DEFAULT 0);");
        // Row 1, which every settings query selects, exists from the start with the defaults.
        db.execSQL("INSERT INTO manual_table DEFAULT VALUES;");
    }

    /**
     * SQLiteOpenHelper calls this only when DATABASE_VERSION is higher than the stored version. It
     * runs no statements.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
