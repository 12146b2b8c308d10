/*
 * Keeps a local SQLite store of map shapes in two tables, circles and road restrictions, where
 * each row carries a centre and a bounding box so that area queries can pick the rows whose box
 * overlaps a requested rectangle. fetchRestrictions downloads a GeoJSON FeatureCollection for an
 * area and turns each MultiLineString feature into one row through readCoordinates and
 * readProperties. It then replaces the whole restrictions table with those rows plus one extra
 * rectangle row for the area itself. queryCircles and queryRestrictions share BOUNDS_SELECTION and
 * its argument order, and any change of the schema version drops and rebuilds both tables empty.
 */
package app.teltavex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.JsonReader;
import android.util.JsonToken;

import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;

import app.billing.UrlFetcher;
import app.util.IntentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ShapeDatabase extends SQLiteOpenHelper {
    // shapes whose bounding box overlaps the queried area
    public static final String BOUNDS_SELECTION = String.format("(%s > ? AND %s < ?) AND (%s < ? AND %s > ?)",
                                                                "_data2b",
                                                                "_data2c",
                                                                "_data1c",
                                                                "_data1b");

    public ShapeDatabase(final Context context) {
        // Version 3: raising it makes SQLiteOpenHelper call onUpgrade, which here rebuilds both
        // tables empty; the schema is built on the first getReadableDatabase or
        // getWritableDatabase call, not in this constructor.
        super(context, "mapshapes.db", null, 3);
    }

    /**
     * Parses a GeoJSON MultiLineString coordinates array, made of lines of [lng, lat] positions,
     * into _data5 and fills the box and centre columns from the same points. Points are encoded as
     * lat,lng pairs joined by | within a line, and lines are joined by #. For example,
     * [[[13.4,52.5],[13.5,52.6]],[[13.0,52.0]]] gives
     * 52.500000,13.400000|52.600000,13.500000#52.000000,13.000000. Nothing is written when no
     * position has both values, so these keys may be absent afterwards.
     */
    public final void readCoordinates(final JsonReader reader,
                                      final ContentValues contentValues) throws IOException, NumberFormatException {
        final LatLonBounds.Builder bb = new LatLonBounds.Builder();
        final StringBuilder sb = new StringBuilder();
        boolean first;

        reader.beginArray();
        while (reader.hasNext()) {

            // The # separator is added before every line unless nothing has been encoded yet, so a
            // leading line without usable positions adds none, while such a line after real output
            // still adds one.
            if (sb.length() > 0) {
                sb.append("#");
            }
            // first is reset for each line so that | only goes between points of the same line.
            first = true;
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginArray();
                final String lng;
                // A null member is consumed with skipValue so the reader stays aligned for
                // endArray; the position is then dropped by the check below.
                if (JsonToken.NULL == reader.peek()) {
                    reader.skipValue();
                    lng = null;
                } else {
                    // Locale.US keeps the decimal point a dot on any device, which the
                    // comma-separated encoding and the later Double.parseDouble both depend on;
                    // six decimals turn 13.40000049 into 13.400000.
                    lng = String.format(Locale.US, "%.6f", reader.nextDouble());
                }
                final String lat;
                if (JsonToken.NULL == reader.peek()) {
                    reader.skipValue();
                    lat = null;
                } else {
                    lat = String.format(Locale.US, "%.6f", reader.nextDouble());
                }
                reader.endArray();
                if (lat != null && lng != null) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append("|");
                    }
                    // GeoJSON positions are lng, lat; they are stored as lat, lng
                    sb.append(lat).append(",").append(lng);
                    // The box is built from the rounded text values, so the stored bounds agree
                    // exactly with the encoded points.
                    bb.includeCoordinates(Double.parseDouble(lat), Double.parseDouble(lng));
                }
            }
            reader.endArray();
        }
        reader.endArray();

        final String encoded = sb.toString();
        // Keyed on the encoded string so bounds are only built once at least one coordinate was
        // included, and a shape without points gets no box.
        if (encoded.length() > 0) {
            contentValues.put("_data5", encoded);
            final LatLonBounds bounds = bb.build();
            // Same column layout as the selector row and BOUNDS_SELECTION: _data1b and _data2b are
            // the north-east latitude and longitude, _data1c and _data2c the south-west ones, and
            // _data1 and _data2 the centre.
            contentValues.put("_data1b", bounds.northeast.latitude);
            contentValues.put("_data2b", bounds.northeast.longitude);
            contentValues.put("_data1c", bounds.southwest.latitude);
            contentValues.put("_data2c", bounds.southwest.longitude);
            final LatLon c = bounds.center();
            contentValues.put("_data1", c.latitude);
            contentValues.put("_data2", c.longitude);
        }
    }

    /**
     * Returns the rows of mapshapescircles whose stored box overlaps the rectangle given by its
     * south-west and north-east corners, optionally narrowed by the caller's own selection.
     */
    public Cursor queryCircles(String[] projection,
                               double swLat,
                               double swLng,
                               double neLat,
                               double neLng,
                               String selection,
                               String[] selectionArgs,
                               String sortOrder,
                               String limit) {

        // The order follows the placeholders in BOUNDS_SELECTION, not the parameter order: swLng,
        // neLng, neLat, swLat.
        final String[] boundsArgs = new String[4];
        boundsArgs[0] = Double.toString(swLng);
        boundsArgs[1] = Double.toString(neLng);
        boundsArgs[2] = Double.toString(neLat);
        boundsArgs[3] = Double.toString(swLat);

        final String sel;
        final String[] args;
        // With no caller selection, any selectionArgs are ignored and only the four bounds values
        // are bound.
        if (selection == null || selection.length() <= 0) {
            sel = BOUNDS_SELECTION;
            args = boundsArgs;
        } else {
            // The caller's clause comes after the bounds clause, so its arguments go after the
            // four bounds values; a selection "_data24 > ?" with one argument yields five
            // arguments, with the bounds four first.
            sel = String.format("(%s) AND (%s)", BOUNDS_SELECTION, selection);
            if (selectionArgs != null && selectionArgs.length > 0) {
                args = new String[boundsArgs.length + selectionArgs.length];
                System.arraycopy(boundsArgs, 0, args, 0, boundsArgs.length);
                System.arraycopy(selectionArgs, 0, args, boundsArgs.length, selectionArgs.length);
            } else {
                // A selection without arguments is used as literal SQL next to the bounds test.
                args = boundsArgs;
            }
        }
        return getReadableDatabase().query("mapshapescircles",
                                           projection,
                                           sel,
                                           args,
                                           null,
                                           null,
                                           sortOrder,
                                           limit);
    }

    /**
     * Downloads restriction shapes for the area, replaces the contents of mapshapesrestrictions,
     * and reports the outcome as a one-row cursor with column count. The count is the number of
     * feature rows stored, 0 when nothing usable came back, or -1 when no stream was returned or
     * an IOException occurred. Network and database work both run on the calling thread.
     */
    public Cursor fetchRestrictions(double swLat, double swLng, double neLat, double neLng) {

        int count;
        try {
            final List<ContentValues> values = new ArrayList<>();
            // The area is formatted with %f under Locale.US, giving six decimals and a dot, in the
            // order swLat, swLng, neLat, neLng; the URL passes through UrlFetcher.toServer before
            // it is opened, and the result of getContent is cast to InputStream.
            final InputStream is = (InputStream) new URL(UrlFetcher.toServer(
                    String.format(
                            Locale.US,
                            "https://%s/navstreets/geojson/restricted/%f/%f/%f/%f",
                            "geo.service.example",
                            swLat, swLng, neLat, neLng)))
                    .getContent();
            if (is != null) {
                try {
                    // The table is emptied before parsing starts, so if parsing fails afterwards
                    // the old rows are already gone; the where clause 1 matches every row.
                    getWritableDatabase().delete("mapshapesrestrictions", "1", null);
                    // create a "grid" selector
                    final ContentValues cv = new ContentValues(4);
                    // Selector row: the requested rectangle as a closed ring SW, NW, NE, SE, SW in
                    // the same lat,lng|lat,lng encoding that readCoordinates uses. With swLat 50,
                    // swLng 10, neLat 51 and neLng 12, it starts
                    // 50.000000,10.000000|51.000000,10.000000.
                    cv.put("_data5", String.format(Locale.US,
                                                   "%f,%f|%f,%f|%f,%f|%f,%f|%f,%f",
                                                   swLat, swLng,
                                                   neLat, swLng,
                                                   neLat, neLng,
                                                   swLat, neLng,
                                                   swLat, swLng));
                    // The box of this row is the requested area itself, so any later
                    // queryRestrictions that overlaps that area returns this row as well.
                    final LatLonBounds.Builder bb = new LatLonBounds.Builder();
                    bb.includeCoordinates(swLat, swLng);
                    bb.includeCoordinates(neLat, neLng);
                    final LatLonBounds bounds = bb.build();
                    cv.put("_data1b", bounds.northeast.latitude);
                    cv.put("_data2b", bounds.northeast.longitude);
                    cv.put("_data1c", bounds.southwest.latitude);
                    cv.put("_data2c", bounds.southwest.longitude);
                    final LatLon c = bounds.center();
                    cv.put("_data1", c.latitude);
                    cv.put("_data2", c.longitude);
                    // selector data
                    cv.put("_data15", "-1");
                    cv.put("_data20", 0);
                    // Added first, so the size check below treats a list of one entry as having no
                    // features.
                    values.add(cv);

                    final JsonReader reader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    ContentValues contentValues;
                    // collection turns false once the top-level type is not FeatureCollection;
                    // values is then cleared, dropping the selector too, so nothing is inserted
                    // and count ends at 0.
                    boolean collection = true;
                    // Top-level fields may come in any order; features read before a wrong type
                    // are discarded along with everything else.
                    for (reader.beginObject(); reader.hasNext() && collection; ) {
                        switch (reader.nextName()) {
                            case "type":
                                if (JsonToken.NULL == reader.peek()
                                        || !"FeatureCollection".equals(reader.nextString())) {
                                    values.clear();
                                    collection = false;
                                }
                                break;
                            case "features":
                                for (reader.beginArray(); reader.hasNext(); ) {
                                    // Each feature gets its own ContentValues, and geometry and
                                    // properties may arrive in either order because both write
                                    // into it.
                                    contentValues = new ContentValues(4);
                                    boolean feature = true;
                                    for (reader.beginObject(); reader.hasNext() && feature; ) {
                                        switch (reader.nextName()) {
                                            case "type":
                                                // A type other than Feature empties this feature's
                                                // values and stops reading it, so the empty set is
                                                // not added below.
                                                if (JsonToken.NULL == reader.peek()
                                                        || !"Feature".equals(reader.nextString())) {
                                                    contentValues.clear();
                                                    feature = false;
                                                }
                                                break;
                                            case "geometry": {
                                                boolean lines = true;
                                                for (reader.beginObject(); reader.hasNext() && lines; ) {
                                                    switch (reader.nextName()) {
                                                        case "type":
                                                            // For a geometry other than MultiLineString the
                                                            // encoded line is removed; without _data5, which the
                                                            // schema declares NOT NULL, such a row is rejected
                                                            // at insert and not counted.
                                                            if (JsonToken.NULL == reader.peek()
                                                                    || !"MultiLineString".equals(
                                                                    reader.nextString())) {
                                                                contentValues.remove("_data5");
                                                                lines = false;
                                                            }
                                                            break;
                                                        case "coordinates":
                                                            readCoordinates(reader, contentValues);
                                                            break;
                                                        default:
                                                            reader.skipValue();
                                                    }
                                                }
                                                // The loops above may stop early on a wrong type, so
                                                // the remaining name and value pairs are skipped
                                                // here before endObject, which needs every member
                                                // consumed.
                                                while (reader.hasNext()) {
                                                    reader.nextName();
                                                    reader.skipValue();
                                                }
                                                reader.endObject();
                                                break;
                                            }
                                            case "properties":
                                                readProperties(reader, contentValues);
                                                break;
                                            default:
                                                reader.skipValue();
                                        }
                                    }
                                    // Same draining as for geometry, here for the rest of a
                                    // feature that was cut short.
                                    while (reader.hasNext()) {
                                        reader.nextName();
                                        reader.skipValue();
                                    }
                                    reader.endObject();
                                    // A feature kept here can still fail at insert if it lacks a
                                    // NOT NULL column, such as _data15 when there was no link_id;
                                    // insert then returns -1 and the row is not counted.
                                    if (contentValues.size() > 0) {
                                        values.add(contentValues);
                                    }
                                }
                                reader.endArray();
                                break;
                            default:
                                reader.skipValue();
                        }
                    }
                    // Drains the top-level object after a wrong collection type stopped the loop.
                    while (reader.hasNext()) {
                        reader.nextName();
                        reader.skipValue();
                    }
                    reader.endObject();
                    // Closing the reader also closes the InputStreamReader around is; the finally
                    // block closes is when parsing throws before this line.
                    reader.close();
                } finally {
                    is.close();
                }

                // Writing starts only after the stream has been read and closed, so the
                // transaction is not held open during network reads.
                final SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();
                try {
                    // Inside the transaction, the delete and every insert commit together, or none
                    // of them do if an exception ends it before setTransactionSuccessful.
                    db.delete("mapshapesrestrictions", null, null);
                    if (values.size() > 1) {
                        // All rows of one fetch share this timestamp in _data24, which the schema
                        // requires.
                        long count_down = System.currentTimeMillis();
                        // the selector row is not counted
                        count = -1;
                        // Example: the selector plus three features, one of which fails to insert,
                        // gives -1 + 1 + 2 = 2.
                        for (ContentValues cv : values) {
                            cv.put("_data24", count_down);
                            if (db.insert("mapshapesrestrictions", null, cv) != -1) {
                                count += 1;
                            }
                        }
                    } else {
                        // Only the selector, or nothing at all, is left, so no insert happens and
                        // the table stays empty.
                        count = 0;
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                // No content stream came back: the table is left untouched and -1 is reported.
                count = -1;
            }
        } catch (IOException e) {
            // Only IOException is caught here: one thrown while parsing, after the first delete,
            // leaves the table empty and reports -1, while other exceptions from the parser, such
            // as NumberFormatException, reach the caller.
            e.printStackTrace();
            count = -1;
        }

        // The outcome is returned as a cursor so callers read it like any query, with the single
        // value in column count.
        final MatrixCursor cursor = new MatrixCursor(new String[]{ "count" });
        cursor.addRow(new Integer[] { count });
        return cursor;
    }

    /**
     * The same bounds-plus-selection query as queryCircles, run against mapshapesrestrictions; the
     * selector row stored by fetchRestrictions is returned too whenever it overlaps, and can be
     * recognised by _data15 = -1.
     */
    public Cursor queryRestrictions(String[] projection,
                                    double swLat,
                                    double swLng,
                                    double neLat,
                                    double neLng,
                                    String selection,
                                    String[] selectionArgs,
                                    String sortOrder,
                                    String limit) {

        final String[] boundsArgs = new String[4];
        boundsArgs[0] = Double.toString(swLng);
        boundsArgs[1] = Double.toString(neLng);
        boundsArgs[2] = Double.toString(neLat);
        boundsArgs[3] = Double.toString(swLat);

        final String sel;
        final String[] args;
        if (selection == null || selection.length() <= 0) {
            sel = BOUNDS_SELECTION;
            args = boundsArgs;
        } else {
            sel = String.format("(%s) AND (%s)", BOUNDS_SELECTION, selection);
            if (selectionArgs != null && selectionArgs.length > 0) {
                args = new String[boundsArgs.length + selectionArgs.length];
                System.arraycopy(boundsArgs, 0, args, 0, boundsArgs.length);
                System.arraycopy(selectionArgs, 0, args, boundsArgs.length, selectionArgs.length);
            } else {
                args = boundsArgs;
            }
        }
        return getReadableDatabase().query("mapshapesrestrictions",
                                           projection,
                                           sel,
                                           args,
                                           null,
                                           null,
                                           sortOrder,
                                           limit);
    }

    public int deleteCircle(final long id) {
        // Deletes by primary key, so the result is 1 when a row with that id existed and 0
        // otherwise.
        final String[] args = new String[]{ Long.toString(id) };
        return getWritableDatabase().delete("mapshapescircles",
                                            "_id = ?", args);
    }

    /**
     * Drops both indexes and both tables before creating them, so running this on an existing
     * database discards every stored shape, and the CREATE IF NOT EXISTS statements that follow
     * then always build fresh ones.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // map shapes
        sqLiteDatabase.execSQL(String.format("DROP INDEX IF EXISTS `%s`",
                                             "idxmapshapescircles_data2_data1"));
        sqLiteDatabase.execSQL(String.format("DROP INDEX IF EXISTS `%s`",
                                             "idxmapshapesrestrictions_data2_data1"));

        sqLiteDatabase.execSQL(String.format("DROP TABLE IF EXISTS `%s`",
                                             "mapshapescircles"));
        sqLiteDatabase.execSQL(String.format("DROP TABLE IF EXISTS `%s`",
                                             "mapshapesrestrictions"));

        // In mapshapescircles, _data19 is UNIQUE NOT NULL, so a second row with the same _data19
        // fails to insert; _data26, the centre, both corners and _data24 are also required.
        sqLiteDatabase.execSQL(
                String.format("CREATE TABLE IF NOT EXISTS `%s` (" +
                                      "`%s` INTEGER PRIMARY KEY, " +
                                      "`%s` REAL NOT NULL, " +
                                      "`%s` REAL NOT NULL, " +
                                      "`%s` REAL NOT NULL, " +
                                      "`%s` TEXT UNIQUE NOT NULL, " +
                                      "`%s` REAL NOT NULL, " +
                                      "`%s` REAL NOT NULL, " +
                                      "`%s` REAL NOT NULL, " +
                                      "`%s` REAL NOT NULL, " +
                                      "`%s` INTEGER NOT NULL)",
                              "mapshapescircles",
                              "_id",
                              "_data1",
                              "_data2",
                              "_data26",
                              "_data19",
                              "_data1b",
                              "_data2b",
                              "_data1c",
                              "_data2c",
                              "_data24"));

        // In mapshapesrestrictions, _data15, _data5, the centre, both corners and _data24 are
        // required, while _data6, _data20 and every _cdms column may be null, since readProperties
        // writes them only when present.
        sqLiteDatabase.execSQL(
                String.format("CREATE TABLE IF NOT EXISTS `%s` (" +
                                      "`%s` INTEGER PRIMARY KEY, " +
                                      "`%s` INTEGER NOT NULL, " +
                                      "`%s` TEXT, " +
                                      "`%s` INTEGER, " +
                                      "`%s` TEXT NOT NULL, " +
                                      "`%s` INTEGER, " +
                                      "`%s` INTEGER, " +
                                      "`%s` INTEGER, " +
                                      "`%s` INTEGER, " +
                                      "`%s` INTEGER, " +
                                      "`%s` INTEGER, " +
                                      "`%s` INTEGER, " +
                                      "`%s` INTEGER, " +
                                      "`%s` INTEGER, " +
                                      "`%s` INTEGER, " +
                                      "`%s` INTEGER, " +
                                      "`%s` INTEGER, " +
                                      "`%s` REAL NOT NULL, " +
                                      "`%s` REAL NOT NULL, " +
                                      "`%s` REAL NOT NULL, " +
                                      "`%s` REAL NOT NULL, " +
                                      "`%s` REAL NOT NULL, " +
                                      "`%s` REAL NOT NULL, " +
                                      "`%s` INTEGER NOT NULL)",
                              "mapshapesrestrictions",
                              "_id",
                              "_data15",
                              "_data6",
                              "_data20",
                              "_data5",
                              "_cdms38",
                              "_cdms39",
                              "_cdms41",
                              "_cdms42",
                              "_cdms43",
                              "_cdms44",
                              "_cdms45",
                              "_cdms46",
                              "_cdms53",
                              "_cdms75",
                              "_cdms81",
                              "_cdms82",
                              "_data1",
                              "_data2",
                              "_data1b",
                              "_data2b",
                              "_data1c",
                              "_data2c",
                              "_data24"));

        // Both indexes cover the centre and both corner columns, alternating ascending longitude
        // and descending latitude.
        sqLiteDatabase.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (" +
                                                     "`%s` ASC, " +
                                                     "`%s` DESC, " +
                                                     "`%s` ASC, " +
                                                     "`%s` DESC, " +
                                                     "`%s` ASC, " +
                                                     "`%s` DESC)",
                                             "idxmapshapescircles_data2_data1",
                                             "mapshapescircles",
                                             "_data2",
                                             "_data1",
                                             "_data2b",
                                             "_data1b",
                                             "_data2c",
                                             "_data1c"));

        sqLiteDatabase.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (" +
                                                     "`%s` ASC, " +
                                                     "`%s` DESC, " +
                                                     "`%s` ASC, " +
                                                     "`%s` DESC, " +
                                                     "`%s` ASC, " +
                                                     "`%s` DESC)",
                                             "idxmapshapesrestrictions_data2_data1",
                                             "mapshapesrestrictions",
                                             "_data2",
                                             "_data1",
                                             "_data2b",
                                             "_data1b",
                                             "_data2c",
                                             "_data1c"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any version change rebuilds both tables empty instead of migrating rows, so circle rows
        // and fetched restrictions are both lost.
        onCreate(sqLiteDatabase);
    }

    /**
     * Reads a feature's properties object into the values: st_name goes to _data6, ar_trucks to
     * _data20, link_id to _data15, and listed codes of each cdms object go to matching _cdms
     * columns through IntentFactory.readInto. Null values and unknown keys are consumed and
     * ignored, so the reader ends just past the object.
     */
    public final void readProperties(final JsonReader reader,
                                     final ContentValues contentValues) throws IOException, NumberFormatException {
        for (reader.beginObject(); reader.hasNext(); ) {
            switch (reader.nextName()) {
                case "st_name":
                    if (JsonToken.NULL == reader.peek()) {
                        reader.skipValue();
                    } else {
                        contentValues.put("_data6", reader.nextString());
                    }
                    break;
                case "ar_trucks":
                    if (JsonToken.NULL == reader.peek()) {
                        reader.skipValue();
                    } else {
                        // ar_trucks Y stores 1 and N stores 0; any other string is consumed by
                        // nextString and leaves _data20 unset.
                        switch (reader.nextString()) {
                            case "Y":
                                contentValues.put("_data20", 1);
                                break;
                            case "N":
                                contentValues.put("_data20", 0);
                                break;
                        }
                    }
                    break;
                case "link_id":
                    if (JsonToken.NULL == reader.peek()) {
                        reader.skipValue();
                    } else {
                        // A value that does not fit a long makes nextLong throw
                        // NumberFormatException, which this method declares and fetchRestrictions
                        // does not catch.
                        contentValues.put("_data15", reader.nextLong());
                    }
                    break;
                case "cdms":
                    // cdms is an array of objects keyed by codes; each object is opened and closed
                    // here in turn.
                    for (reader.beginArray(); reader.hasNext(); ) {
                        for (reader.beginObject(); reader.hasNext(); ) {
                            final String nextName = reader.nextName();
                            // The name is read before peeking, so a null value is skipped whatever
                            // its code.
                            if (JsonToken.NULL == reader.peek()) {
                                reader.skipValue();
                            } else {
                                switch (nextName) {
                                    case "38":
                                        IntentFactory.readInto(reader, contentValues, "_cdms38");
                                        break;
                                    case "39":
                                        IntentFactory.readInto(reader, contentValues, "_cdms39");
                                        break;
                                    case "41":
                                        IntentFactory.readInto(reader, contentValues, "_cdms41");
                                        break;
                                    case "42":
                                        IntentFactory.readInto(reader, contentValues, "_cdms42");
                                        break;
                                    case "43":
                                        IntentFactory.readInto(reader, contentValues, "_cdms43");
                                        break;
                                    case "44":
                                        IntentFactory.readInto(reader, contentValues, "_cdms44");
                                        break;
                                    case "45":
                                        IntentFactory.readInto(reader, contentValues, "_cdms45");
                                        break;
                                    case "46":
                                        IntentFactory.readInto(reader, contentValues, "_cdms46");
                                        break;
                                    case "53":
                                        IntentFactory.readInto(reader, contentValues, "_cdms53");
                                        break;
                                    case "75":
                                        IntentFactory.readInto(reader, contentValues, "_cdms75");
                                        break;
                                    case "81":
                                        IntentFactory.readInto(reader, contentValues, "_cdms81");
                                        break;
                                    case "82":
                                        IntentFactory.readInto(reader, contentValues, "_cdms82");
                                        break;
                                    default:
                                        // Codes without a column are skipped so the reader moves
                                        // on to the next name.
                                        reader.skipValue();
                                }
                            }
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                    break;
                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Queries mapshapescircles with the caller's selection, arguments, order and limit passed
     * through unchanged and no bounds test. A null or empty columns array gives a null projection,
     * which selects every column.
     */
    public Cursor queryCircleColumns(final String[] columns,
                                     final String selection,
                                     final String[] selectionArgs,
                                     final String order,
                                     final String limit) {
        final String[] projection;
        if (columns == null || columns.length == 0) {
            projection = null;
        } else {
            final List<String> projectionList = new ArrayList<>(columns.length);
            for (final String column : columns) {
                // Only names matching a column of the table survive, duplicates included; for
                // example, {"_id", "x", "_data19"} becomes {"_id", "_data19"}.
                switch (column) {
                    case "_id":
                        projectionList.add("_id");
                        break;
                    case "_data1":
                        projectionList.add("_data1");
                        break;
                    case "_data2":
                        projectionList.add("_data2");
                        break;
                    case "_data26":
                        projectionList.add("_data26");
                        break;
                    case "_data19":
                        projectionList.add("_data19");
                        break;
                    case "_data1b":
                        projectionList.add("_data1b");
                        break;
                    case "_data2b":
                        projectionList.add("_data2b");
                        break;
                    case "_data1c":
                        projectionList.add("_data1c");
                        break;
                    case "_data2c":
                        projectionList.add("_data2c");
                        break;
                    case "_data24":
                        projectionList.add("_data24");
                        break;
                }
            }
            projection = projectionList.toArray(new String[ projectionList.size() ]);
        }
        return getReadableDatabase().query("mapshapescircles",
                                           projection,
                                           selection,
                                           selectionArgs,
                                           null, null, order, limit);
    }
}
