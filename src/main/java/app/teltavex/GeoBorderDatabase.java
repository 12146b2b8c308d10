/*
 * Keeps a SQLite table of country bounding boxes, loaded from a JSON asset, and uses it to find
 * which country contains a point. queryBorders first selects the rows whose box matches the point.
 * When more than one row matches, it tests each with containsPoint, which reads a polygon table
 * named from the row's continent and ISO2 code. That table is built from a text asset the first
 * time it is found missing. onCreate and onUpgrade both rebuild the box table, but the per-country
 * polygon tables are created lazily and are not dropped by either.
 */
package app.teltavex;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.teltavex.GeoBorderContract.GeoBorderColumns;
import app.route.map.MapUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Pattern;

public final class GeoBorderDatabase extends SQLiteOpenHelper {
    /**
     * queryBorders fills the four placeholders in order with latitude, latitude, longitude,
     * longitude. Any extra caller arguments must come after these four.
     */
    public static final String BOUNDS_SELECTION = String.format("(%s >= ? AND %s <= ?) AND (%s <= ? AND %s >= ?)",
            GeoBorderColumns.BORDER_EAST,
            GeoBorderColumns.BORDER_WEST,
            GeoBorderColumns.BORDER_SOUTH,
            GeoBorderColumns.BORDER_NORTH);
    /**
     * Splits the polygon asset into numbers on either a comma or whitespace.
     */
    @NonNull
    public final Pattern SEPARATOR_PATTERN = Pattern.compile("(,)|(\\p{javaWhitespace}+)");
    /**
     * The application context is kept rather than the caller's, so the helper can outlive an
     * Activity while still opening assets.
     */
    @NonNull
    public final Context context;

    public GeoBorderDatabase(@NonNull final Context context) {
        // No cursor factory is passed, so the default cursors are used.
        super(context.getApplicationContext(), GeoBorderContract.DATABASE_NAME, null, GeoBorderContract.VERSION);

        this.context = context.getApplicationContext();
    }

    // Ray-casting point-in-polygon test against the detailed border table of a country.
    // Returns null if the table could not be read; a missing table is built from the assets first.
    @Nullable
    public final Boolean containsPoint(final double longitude, final double latitude, @NonNull final String iso2, @NonNull final String continent) {
        // The table name also names the asset file, so the continent and code must form a valid
        // table name and a matching asset path.
        final String table = continent + "_" + iso2;

        try {
            // Rows are ordered by _id, which keeps the vertices in insertion order. The test
            // depends on consecutive rows being adjacent polygon corners.
            final Cursor cursor = getReadableDatabase().query(table, new String[]{"_data1", "_data2"}, null, null, null, null, BaseColumns._ID);
            try {
                // If there is no first row, control falls through to the final return null.
                if (MapUtils.moveToFirstSafe(cursor)) {
                    boolean inBorder = false;

                    final double firstX = cursor.getDouble(0);
                    final double firstY = cursor.getDouble(1);
                    double x, y, lastX = firstX, lastY = firstY;

                    while (cursor.moveToNext()) {
                        x = cursor.getDouble(0);
                        y = cursor.getDouble(1);

                        // This checks whether the edge from the previous vertex to this one
                        // straddles the vertical line x = longitude: one end is strictly right of
                        // it, the other at or left. A straddling edge always has x != lastX, so
                        // the division below never divides by zero.
                        if (x > longitude ? lastX <= longitude : lastX > longitude) {
                            // Interpolates the edge's y at x = longitude and toggles when that
                            // crossing lies above the point, which counts crossings of an upward
                            // ray. Example: edge (0,0)→(2,2) with point (1, 0.5) gives x=2 > 1 and
                            // lastX=0 <= 1, so it straddles; the crossing is (1-2)*(0-2)/(0-2)+2 =
                            // 1, and 0.5 < 1 toggles.
                            if (latitude < (longitude - x) * (lastY - y) / (lastX - x) + y) {
                                inBorder = !inBorder;
                            }
                        }

                        lastX = x;
                        lastY = y;
                    }

                    // closing edge between the last and the first point
                    if (firstX > longitude ? lastX <= longitude : lastX > longitude) {
                        if (latitude < (longitude - firstX) * (lastY - firstY) / (lastX - firstX) + firstY) {
                            inBorder = !inBorder;
                        }
                    }

                    return inBorder;
                }
            } finally {
                cursor.close();
            }
        } catch (final SQLiteException ex) {
            final String message = ex.getMessage();
            // Only a missing table triggers a build. Any other SQLite error is printed and the
            // method returns null.
            if (message != null && message.startsWith("no such table:")) {
                final SQLiteDatabase db = getWritableDatabase();
                try {
                    final long start = SystemClock.elapsedRealtime();

                    // The CREATE TABLE and every insert share one transaction. If parsing fails,
                    // the table creation is rolled back too, so a later call sees the table as
                    // missing and tries again.
                    db.beginTransaction();

                    final String createTableSql = "CREATE TABLE IF NOT EXISTS `" + table + "` (`" +
                            BaseColumns._ID + "` INTEGER PRIMARY KEY, `" +
                            "_data1" + "` REAL NOT NULL, `" +
                            "_data2" + "` REAL NOT NULL)";
                    db.execSQL(createTableSql);

                    final AssetManager assets = context.getAssets();

                    final ContentValues values = new ContentValues(2);

                    // The asset is read as ISO-8859-1 through a 64 KiB buffer. Its numbers come in
                    // pairs: the first goes to _data1 (compared with longitude), the second to
                    // _data2 (compared with latitude).
                    final Scanner scanner = new Scanner(new BufferedInputStream(assets.open("geo_borders/" + table), 65536), "ISO-8859-1");
                    try {
                        scanner.useDelimiter(SEPARATOR_PATTERN);
                        while (scanner.hasNext()) {
                            values.put("_data1", Double.parseDouble(scanner.next()));
                            // An odd count of numbers makes this next() throw
                            // NoSuchElementException, which discards the whole build.
                            values.put("_data2", Double.parseDouble(scanner.next()));
                            db.insert(table, null, values);
                        }
                    } finally {
                        scanner.close();
                    }

                    // This is reached only if every pair parsed. Without it, endTransaction rolls
                    // back all inserts.
                    db.setTransactionSuccessful();

                    Log.i(GeoBorderContract.TAG, String.format(Locale.US, "%s created in %.1f seconds", table, (SystemClock.elapsedRealtime() - start) / 1000D));
                } catch (final NoSuchElementException | IOException | NumberFormatException ioe) {
                    ioe.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            } else {
                ex.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Reads a JSON array of objects whose keys s, n, w, e hold numbers and r, c hold strings.
     * These map to south, north, west, east, ISO2 and continent, and each complete object becomes
     * one row of the box table.
     */
    public final void importBorders(@NonNull final SQLiteDatabase db, @NonNull final InputStream inputStream) {
        try {
            // All rows are committed together, so an IOException, including malformed JSON, leaves
            // the table unchanged.
            db.beginTransaction();

            try {
                final JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                reader.beginArray();

                while (reader.hasNext()) {
                    Double south = null;
                    Double north = null;
                    Double west = null;
                    Double east = null;
                    String iso2 = null;
                    String continent = null;

                    reader.beginObject();
                    while (reader.hasNext()) {
                        try {
                            switch (reader.nextName()) {
                                case "s":
                                    // An explicit JSON null is skipped, which leaves the field
                                    // null. Every key below follows the same pattern.
                                    if(reader.peek() == JsonToken.NULL)
                                    {
                                        reader.skipValue();
                                    }
                                    else
                                    {
                                        south = reader.nextDouble();
                                    }

                                    break;
                                case "n":
                                    if(reader.peek() == JsonToken.NULL)
                                    {
                                        reader.skipValue();
                                    }
                                    else
                                    {
                                        north = reader.nextDouble();
                                    }

                                    break;
                                case "w":
                                    if(reader.peek() == JsonToken.NULL)
                                    {
                                        reader.skipValue();
                                    }
                                    else
                                    {
                                        west = reader.nextDouble();
                                    }

                                    break;
                                case "e":
                                    if(reader.peek() == JsonToken.NULL)
                                    {
                                        reader.skipValue();
                                    }
                                    else
                                    {
                                        east = reader.nextDouble();
                                    }

                                    break;
                                case "r":
                                    if(reader.peek() == JsonToken.NULL)
                                    {
                                        reader.skipValue();
                                    }
                                    else
                                    {
                                        iso2 = reader.nextString();
                                    }

                                    break;
                                case "c":
                                    if(reader.peek() == JsonToken.NULL)
                                    {
                                        reader.skipValue();
                                    }
                                    else
                                    {
                                        continent = reader.nextString();
                                    }

                                    break;
                                // Unknown keys are consumed with skipValue so the reader stays
                                // aligned on the next name.
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        } catch (final IllegalStateException | NumberFormatException ise) {
                            ise.printStackTrace();
                        }
                    }

                    // An object missing any of the six fields is silently left out. An insert that
                    // fails is only logged and does not stop the import.
                    if(south != null && north != null && west != null && east != null && iso2 != null && continent != null)
                    {
                        final ContentValues values = new ContentValues(6);
                        values.put(GeoBorderColumns.BORDER_SOUTH, south);
                        values.put(GeoBorderColumns.BORDER_WEST, west);
                        values.put(GeoBorderColumns.BORDER_NORTH, north);
                        values.put(GeoBorderColumns.BORDER_EAST, east);
                        values.put(GeoBorderColumns.COUNTRY_ISO2, iso2);
                        values.put(GeoBorderColumns.CONTINENT, continent);
                        if (db.insert(GeoBorderContract.TABLE_NAME, null, values) == -1) {
                            Log.e(GeoBorderContract.TAG_ERROR, "error inserting: " + values.toString());
                        }
                    }

                    reader.endObject();
                }

                reader.endArray();
                reader.close();

                // This is reached only after the closing bracket of the array was read.
                db.setTransactionSuccessful();
            } catch (final IOException es) {
                es.printStackTrace();
            }
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The indexes and table are dropped first, so the same method rebuilds cleanly when
        // onUpgrade calls it on an existing database.
        final String dropIndex = "DROP INDEX IF EXISTS `%s`";
        db.execSQL(String.format(dropIndex, GeoBorderContract.idxCoordinateWestSouth));
        db.execSQL(String.format(dropIndex, GeoBorderContract.idxCoordinateEastNorth));

        final String dropTable = "DROP TABLE IF EXISTS `%s`";
        db.execSQL(String.format(dropTable, GeoBorderContract.TABLE_NAME));

        final String createTable = "CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` REAL NOT NULL, `%s` REAL NOT NULL, `%s` REAL NOT NULL, `%s` REAL NOT NULL, `%s` TEXT DEFAULT NULL, `%s` TEXT DEFAULT NULL)";
        db.execSQL(String.format(createTable,
                GeoBorderContract.TABLE_NAME,
                GeoBorderColumns._ID,
                GeoBorderColumns.BORDER_SOUTH,
                GeoBorderColumns.BORDER_WEST,
                GeoBorderColumns.BORDER_NORTH,
                GeoBorderColumns.BORDER_EAST,
                GeoBorderColumns.COUNTRY_ISO2,
                GeoBorderColumns.CONTINENT));

        // A missing asset is only printed, which leaves the table empty. queryBorders then matches
        // no rows.
        try {
            importBorders(db, context.getAssets().open(GeoBorderContract.JSON_FOLDER + "1.json"));
        } catch (final IOException ioe) {
            ioe.printStackTrace();
        }

        // The indexes are created after the bulk import, so they are built once rather than
        // updated on every insert.
        final String createIndex = "CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)";

        db.execSQL(String.format(createIndex,
                GeoBorderContract.idxCoordinateWestSouth,
                GeoBorderContract.TABLE_NAME,
                GeoBorderColumns.BORDER_WEST,
                GeoBorderColumns.BORDER_SOUTH));
        db.execSQL(String.format(createIndex,
                GeoBorderContract.idxCoordinateEastNorth,
                GeoBorderContract.TABLE_NAME,
                GeoBorderColumns.BORDER_EAST,
                GeoBorderColumns.BORDER_NORTH));
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Every version change discards the box data and reloads it from the asset. The
        // per-country polygon tables are left in place.
        onCreate(db);
    }

    /**
     * Returns the matching rows, or at most one row when several boxes match. orderBy is not used.
     */
    public Cursor queryBorders(@Nullable String[] projection, final double longitude, final double latitude, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable final String sortOrder, @Nullable final String orderBy) {
        // Two copies of each coordinate fill the two-sided comparisons in BOUNDS_SELECTION.
        final String[] bounds = new String[4];
        bounds[0] = Double.toString(latitude);
        bounds[1] = Double.toString(latitude);
        bounds[2] = Double.toString(longitude);
        bounds[3] = Double.toString(longitude);

        if (selection != null && selection.length() > 0) {
            // The bounds clause comes first, so its four values are placed before the caller's
            // arguments. Example: selection "_data10 = ?" with args {"x"} becomes args {lat, lat,
            // lon, lon, "x"}.
            selection = String.format("(%s) AND (%s)", BOUNDS_SELECTION, selection);
            if (selectionArgs != null && selectionArgs.length > 0) {
                final String[] newArgs = new String[bounds.length + selectionArgs.length];
                System.arraycopy(bounds, 0, newArgs, 0, bounds.length);
                System.arraycopy(selectionArgs, 0, newArgs, bounds.length, selectionArgs.length);
                selectionArgs = newArgs;
            } else {
                // A caller selection without arguments gets only the four bound values.
                selectionArgs = bounds;
            }
        } else {
            selection = BOUNDS_SELECTION;
            selectionArgs = bounds;
        }

        final SQLiteDatabase db = getReadableDatabase();

        if (projection != null) {
            // An empty projection becomes null, which asks the database for all columns.
            if (projection.length == 0) {
                projection = null;
            } else {
                // Only the seven known column names pass through. Unknown names are dropped
                // without error, and duplicates are kept in order.
                final ArrayList<String> dbProjection = new ArrayList<>(projection.length);
                for (final String s : projection) {
                    switch (s) {
                        case GeoBorderColumns.BORDER_SOUTH:
                            dbProjection.add(GeoBorderColumns.BORDER_SOUTH);
                            break;
                        case GeoBorderColumns.BORDER_WEST:
                            dbProjection.add(GeoBorderColumns.BORDER_WEST);
                            break;
                        case GeoBorderColumns.BORDER_NORTH:
                            dbProjection.add(GeoBorderColumns.BORDER_NORTH);
                            break;
                        case GeoBorderColumns.BORDER_EAST:
                            dbProjection.add(GeoBorderColumns.BORDER_EAST);
                            break;
                        case GeoBorderColumns.COUNTRY_ISO2:
                            dbProjection.add(GeoBorderColumns.COUNTRY_ISO2);
                            break;
                        case GeoBorderColumns.CONTINENT:
                            dbProjection.add(GeoBorderColumns.CONTINENT);
                            break;
                        case BaseColumns._ID:
                            dbProjection.add(BaseColumns._ID);
                            break;
                    }
                }
                projection = dbProjection.toArray(new String[0]);
            }
        }

        final Cursor cursor = db.query(GeoBorderContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder, null);
        // With zero or one matching row, the database cursor is returned as is, with no polygon
        // test. The caller must close it.
        if (cursor.getCount() > 1) {
            // several bounding boxes match: return the first row whose detailed border contains the point

            if (MapUtils.moveToFirstSafe(cursor)) {
                try {
                    // The disambiguation needs the continent and ISO2 columns. If the projection
                    // left either out, this throws, and the finally block still closes the cursor.
                    final int continentIndex = cursor.getColumnIndexOrThrow(GeoBorderColumns.CONTINENT);
                    final int iso2Index = cursor.getColumnIndexOrThrow(GeoBorderColumns.COUNTRY_ISO2);

                    Boolean containsPoint;
                    String iso2, continent;

                    do {
                        iso2 = cursor.getString(iso2Index);
                        continent = cursor.getString(continentIndex);

                        containsPoint = containsPoint(longitude, latitude, iso2, continent);
                        // A null result can mean the polygon table was just built by the first
                        // call, so a second call reads it. If it is still null, the row counts as
                        // not containing the point.
                        if(containsPoint == null) {
                            containsPoint = containsPoint(longitude, latitude, iso2, continent);
                        }

                        // Rows are tried in cursor order, so sortOrder decides which country wins
                        // when several polygons contain the point.
                        if (Boolean.TRUE.equals(containsPoint)) {
                            final String[] columnNames = cursor.getColumnNames();
                            // The matching row is copied into a standalone one-row cursor because
                            // the source cursor is closed in the finally block.
                            final MatrixCursor primeRow = new MatrixCursor(columnNames, 1);
                            final MatrixCursor.RowBuilder rowBuilder = primeRow.newRow();
                            int columnType;
                            for (int i = 0; i < columnNames.length; i++) {
                                // Each column is copied using the type stored in that row, and
                                // null or unknown types become null.
                                columnType = cursor.getType(i);
                                switch (columnType) {
                                    case Cursor.FIELD_TYPE_BLOB:
                                        rowBuilder.add(cursor.getBlob(i));

                                        break;
                                    case Cursor.FIELD_TYPE_STRING:
                                        rowBuilder.add(cursor.getString(i));

                                        break;
                                    case Cursor.FIELD_TYPE_INTEGER:
                                        rowBuilder.add(cursor.getInt(i));

                                        break;
                                    case Cursor.FIELD_TYPE_FLOAT:
                                        rowBuilder.add(cursor.getFloat(i));

                                        break;
                                    case Cursor.FIELD_TYPE_NULL:
                                    default:
                                        rowBuilder.add(null);

                                        break;
                                }
                            }

                            return primeRow;
                        }
                    } while (cursor.moveToNext());

                    // When no polygon contains the point, an empty cursor with the same columns is
                    // returned instead of null.
                    return new MatrixCursor(cursor.getColumnNames(), 0);
                } finally {
                    cursor.close();
                }
            }
        }

        return cursor;
    }
}
