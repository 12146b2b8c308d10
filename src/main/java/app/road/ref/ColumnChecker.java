package app.road.ref;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Utilities that make it easier to check for a column within a db table.
 */
public final class ColumnChecker {

    //
    // Patterns to detect certain types of road signage
    //
    /** To match something of format: lat,lng. */
    public static final Pattern latLngPattern = Pattern.compile("([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:(?:180(?:\\.0+)?)|(?:(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?)))");
    /** Interstates starting with "I-", with an optional BL/BR/LOOP or EXPRESS LANE part and an optional direction. */
    public static final Pattern interstatePattern = Pattern.compile("^I-(\\d+[NESW]?)(?:(?:-(BL|BR|LOOP))|(?:\\s(EXPRESS)(?:\\sLANE)))?(?:\\s([NESW]|NE|SE|SW|NW))?$", Pattern.CASE_INSENSITIVE);
    /** US routes starting with "US-", with an optional suffix and an optional direction. */
    public static final Pattern usRoutePattern = Pattern.compile("^US-(\\d+\\S*?)(?:-(ALT|BR|BYP|SCENIC|TRUCK))?(?:\\s([NESW]|NE|SE|SW|NW))?$", Pattern.CASE_INSENSITIVE);
    /** State routes with an "M", two or three letter prefix (not US or TRI), an optional suffix and an optional direction. */
    public static final Pattern stateRoutePattern = Pattern.compile("^(?!US|TRI)(?:M|\\D{2}|\\D{3})-(\\D*?\\d*\\D*?\\d*)(?:-(ALT|BL|BR|BYP|CONN|LOOP|SPUR|TOLL|TPKE|TRUCK))?(?:\\s([NESW]|NE|SE|SW|NW))?$", Pattern.CASE_INSENSITIVE);
    /** County routes starting with "CR-", with an optional suffix and an optional direction. */
    public static final Pattern countyRoutePattern = Pattern.compile("^CR-(\\d+|\\D{1,3}|\\D\\d+|\\d+/\\d+)(?:-(ALT|SPUR|TRUCK))?(?:\\s([NESW]|NE|SE|SW|NW))?$", Pattern.CASE_INSENSITIVE);
    /** An exit label such as "EXIT 12A". */
    public static final Pattern exitPattern = Pattern.compile("^(EXIT) (.+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Two or more digits followed by exactly one non-digit: "12A" gives "12" and "A", while "5A"
     * does not match.
     */
    public static final Pattern exitNumberPattern = Pattern.compile("^(\\d{2,})(\\D)$", Pattern.CASE_INSENSITIVE);
    public static final Pattern numberLetterPattern = Pattern.compile("^(\\d+)(\\D)$", Pattern.CASE_INSENSITIVE);
    /** A link to a highway. */
    public static final Pattern linkPattern = Pattern.compile("^(\\d+(\\D))\\s(LINK|SPUR)$", Pattern.CASE_INSENSITIVE);
    /** A number followed by a single non-digit suffix. */
    public static final Pattern numberSuffixPattern = Pattern.compile("^(\\d+)(\\D)$", Pattern.CASE_INSENSITIVE);
    /** A route written as "TX-R" followed by a number. */
    public static final Pattern txRoutePattern = Pattern.compile("^TX-R(\\d+)$", Pattern.CASE_INSENSITIVE);
    /** A road written as "FM" followed by a number. */
    public static final Pattern farmToMarketPattern = Pattern.compile("^FM (\\d+)$", Pattern.CASE_INSENSITIVE);

    /**
     * Returns the MD5 digest as lowercase hex, or the decimal String.hashCode() when MD5 is
     * unavailable, so callers can get either form.
     */
    public static String md5Hex(String text) {
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(text.getBytes());
            // Signum 1 keeps the digest positive, but toString(16) drops leading zero digits, so a
            // digest starting 0x0F gives "f..." and fewer than 32 characters.
            return new BigInteger(1, digester.digest()).toString(16);
        } catch (NoSuchAlgorithmException error) {
            error.printStackTrace();
        }

        return Integer.toString(text.hashCode());
    }

    /**
     * @param db The database to query.
     * @param tableName The database table, from witch you want to check if it contains a column name.
     * @param columnName The database column, from witch you want to check if it exist.
     * @return If it contains the column.
     */
    public static boolean tableHasColumn(SQLiteDatabase db, String tableName, String columnName) {
        boolean state = false;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(String.format("PRAGMA table_info(`%s`)", tableName), null);
            int columnIndex = cursor.getColumnIndexOrThrow("name");

            while (cursor.moveToNext()) {
                // Exact, case-sensitive match against the stored column name.
                if (cursor.getString(columnIndex).equals(columnName)) {
                    state = true;
                    break;
                }
            }
        } finally {
            // The cursor is closed even when the query or getColumnIndexOrThrow throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return state;
    }
}
