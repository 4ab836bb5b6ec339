package science.eal.n_backmemorytraining;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Defines tables and column names for the user data database.
 */
public final class UserDataContract {

    // To prevent someone from accidentally instantiating the contract class,
    // give it an empty constructor.
    private UserDataContract() {}

    /**
     * The "Content authority" is a name for the entire content provider, similar to the
     * relationship between a domain name and its website.  A convenient string to use for the
     * content authority is the package name for the app, which is guaranteed to be unique on the
     * device.
     */
    public static final String CONTENT_AUTHORITY = "science.eal.n_backmemorytraining";
    /**
     * Use CONTENT_AUTHORITY to create the base of all URI's which apps will use to contact
     * the content provider.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Possible paths (appended to base content URI for possible URI's)
     */

    //to access STANDARD TABLE
    public static final String PATH_STANDARD="standard_table";
    //to access FAST TABLE
    public static final String PATH_FAST="fast_table";
    //to access MANUAL TABLE
    public static final String PATH_MANUAL="manual_table";

    //returns all values in standard table
    public static final int STANDARD_TABLE_FULL=100;
    //returns a single value in standard table, based on id
    public static final int STANDARD_TABLE_ID=101;
    //returns all values in fast table
    public static final int FAST_TABLE_FULL=200;
    //returns a single value in fast table
    public static final int FAST_TABLE_ID=201;
    //returns settings values
    public static final int SETTINGS_TABLE_FULL=300;
    //return a single value in settings table, based on id
    public static final int SETTINGS_TABLE_ID=301;


    //STANDARD TABLE
    public static final class StandardEntry implements BaseColumns{

        public static final Uri CONTENT_URI= Uri.withAppendedPath(BASE_CONTENT_URI, PATH_STANDARD);

        /**
         * The MIME type of the {@link #CONTENT_URI} for a list of STANDARD TABLE values
         */
        public static final String CONTENT_LIST_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_STANDARD;

        /**
         * The MIME type of the {@link #CONTENT_URI} for a single STANDARD TABLE value.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_STANDARD;


        //Name of STANDARD TABLE
        public static final String TABLE_NAME="standard_table";

        /**
         * Default table id
         */
        public static final String _ID="_id";


        /**
         * Name of column for the date
         */
        public static final String DATE_TIME="date";

        /**
         * Name of column for the n_back level
         */
        public static final String N_BACK_LEVEL="n_back_level";

        /**
         * Name of column for the position score
         */
        public static final String POSITION_SCORE="position_score";

        /**
         * Name of column for the color score
         */
        public static final String COLOR_SCORE="color_score";

        /**
         * Name of column for the image score
         */
        public static final String IMAGE_SCORE="image_score";

        /**
         * Name of column for the sound score
         */
        public static final String SOUND_SCORE="sound_score";

    }

    //FAST TABLE
    public static final class FastEntry implements BaseColumns{

        public static final Uri CONTENT_URI= Uri.withAppendedPath(BASE_CONTENT_URI, PATH_FAST);

        /**
         * The MIME type of the {@link #CONTENT_URI} for a list of FAST TABLE values
         */
        public static final String CONTENT_LIST_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_FAST;

        /**
         * The MIME type of the {@link #CONTENT_URI} for a single FAST TABLE value.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_FAST;


        //Name of FAST TABLE
        public static final String TABLE_NAME="fast_table";

        /**
         * Default table id
         */
        public static final String _ID="_id";


        /**
         * Name of column for the date
         */
        public static final String DATE_TIME="date";

        /**
         * Name of column for the n_back level
         */
        public static final String N_BACK_LEVEL="n_back_level";

        /**
         * Name of column for the position score
         */
        public static final String POSITION_SCORE="position_score";

        /**
         * Name of column for the color score
         */
        public static final String COLOR_SCORE="color_score";

        /**
         * Name of column for the image score
         */
        public static final String IMAGE_SCORE="image_score";

        /**
         * Name of column for the sound score
         */
        public static final String SOUND_SCORE="sound_score";

    }

    //MANUAL TABLE
    public static final class ManualEntry implements BaseColumns{

        public static final Uri CONTENT_URI= Uri.withAppendedPath(BASE_CONTENT_URI, PATH_MANUAL);

        /**
         * The MIME type of the {@link #CONTENT_URI} for a list of MANUAL TABLE values
         */
        public static final String CONTENT_LIST_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_MANUAL;

        /**
         * The MIME type of the {@link #CONTENT_URI} for a single MANUAL TABLE value.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_MANUAL;


        //Name of MANUAL TABLE
        public static final String TABLE_NAME="manual_table";

        /**
         * Default table id
         */
        public static final String _ID="_id";


        /**
         * Name of column for the n_back level
         */
        public static final String N_BACK_LEVEL="n_back_level";

        /**
         * Name of column for the n_back level Standard
         */
        public static final String N_BACK_LEVEL_STANDARD="n_back_level_standard";

        /**
         * Name of column for the n_back level Fast
         */
        public static final String N_BACK_LEVEL_FAST="n_back_level_fast";

        /**
         * Name of column for the previous mode
         */
        public static final String PREVIOUS_MODE="previous_mode";

        /**
         * Name of column for the n_matches position
         */
        public static final String N_MATCHES_POSITION="n_matches_position";

        /**
         * Name of column for the n_matches color
         */
        public static final String N_MATCHES_COLOR="n_matches_color";

        /**
         * Name of column for the n_matches image
         */
        public static final String N_MATCHES_IMAGE="n_matches_image";

        /**
         * Name of column for the n_matches sound
         */
        public static final String N_MATCHES_SOUND="n_matches_sound";

        /**
         * Name of column for the trial length
         */
        public static final String TRIAL_LENGTH="trial_length";

        /**
         * Name of column for the fallback thresh
         */
        public static final String FALLBACK_THRESH="fallback_thresh";

        /**
         * Name of column for the advance thresh
         */
        public static final String ADVANCE_THRESH="advance_thresh";

        /**
         * Name of column for the number of trials
         */
        public static final String NUM_TRIALS="num_trials";

        /**
         * Name of column for the completely random setting
         */
        public static final String COMPLETELY_RANDOM="compeletely_random";

    }

    /**
     * Helper method to get the current date to store in the database
     */
    public static String getDate(){

        // Formats the date as a four-digit year, then two-digit month and day, joined by hyphens.
        // Locale.US keeps the digits ASCII whatever the device language. Because the fields are
        // fixed-width, sorting these strings puts them in date order. The date uses the device's
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    }
}
