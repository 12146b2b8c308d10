/*
 * Keeps the device-side copy of a truck route and exchanges route, report, subscription and
 * purchase data with a remote server. requestRoute posts trip, avoid and vehicle parameters and
 * has the reply written to the private file ttroute.xml. loadSavedRoute then parses that file into
 * xmlHandler, and refreshRoute has saveRouteLeg store each parsed leg as shape rows, placemarks
 * and corridor boxes through RouteDatabase, with slot 0 for the main route and the _1 tables for
 * the alternate. While driving, locateOnRoute snaps each fix onto nearby shape segments and works
 * out speed limit, distance and time to the next placemark. Its progress lives in lastRouteShapeId
 * and passedViaIds, both mirrored to SharedPreferences. Shape point fields are guarded by the
 * instance monitor and lastResult by the static lock, and several network and table-rewriting
 * methods throw when called on the main looper thread.
 */
package app.teltavex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.albetia.route_lib.GeoBorderContentProvider;
import com.albetia.route_lib.model.ElevationProfile;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;

import app.billing.UrlFetcher;
import app.util.IntentFactory;
import app.geo.math.GeoMath;
import app.road.ref.ColumnChecker;
import app.route.map.Favorite;
import app.route.map.MapUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Holds a single RouteDatabase built in the constructor and sends every table read and write
 * through it. findShapesInBounds and loadPlacemark fill the boundsArgs and idArgs arrays kept on
 * that database object before each query, so those arrays are shared by every call.
 */
public final class RouteRepository {

    /**
     * Static monitor used only around writes of lastResult, in locateOnRoute and clearAllData. It
     * is separate from the instance monitor that guards the shape point fields.
     */
    public static final Object lock = new Object();
    /**
     * Shared instance returned by getInstance2, which throws IllegalStateException while this is
     * still null.
     */
    public static RouteRepository instance;
    public final SharedPreferences prefs;
    /**
     * List indexes of via placemarks already reached. It is stored in preferences as a
     * comma-joined string under "passedvia", restored by the constructor, and emptied by
     * clearAllData and by saving a new main leg. locateOnRoute skips vias listed here, and
     * requestRoute drops them from re-route requests.
     */
    public final List<Integer> passedViaIds = new ArrayList<>();
    /**
     * Two-slot cache for getHashedSerial: slot 0 holds the raw serial last hashed and slot 1 its
     * hex digest. updateHashedSerial recomputes only when a different serial arrives.
     */
    public final String[] hashedSerial;
    /**
     * Primary and alternate route polylines. loadSavedRoute and clearCachedRoute change them
     * inside synchronized(this), swapShapeTables reloads them from the tables, and getShapePoints
     * and getAlternateShapePoints read them under the same monitor.
     */
    public List<LatLon> shapePoints;
    public List<LatLon> alternateShapePoints;
    /**
     * End place of the pending route, read from its JSON in loadSavedRoute. getShapePoints checks
     * the last polyline point against its position before trimming a short final segment.
     */
    public TeltaVex destination;
    /**
     * Lazily loaded caches of the saved route row: column 0 gives the route and column 1 the
     * vehicle. Setting either back to null makes the next getRoute or loadVehicle query the table
     * again.
     */
    public Route currentRoute;
    public Vehicle vehicle;
    /**
     * Cleared at the start of every route request, then set to the text after the first comma when
     * the server answers with status 2, as in "2,abc" giving "abc".
     */
    public String sessionToken;
    /**
     * Shape id reached by the last successful locateOnRoute. Candidate segments ending below this
     * value minus one are ignored, so a fix cannot snap back more than one segment. Zero disables
     * the heading check and reopens the whole route. The value is persisted under
     * "lastRouteShapeId".
     */
    public int lastRouteShapeId;
    /**
     * Candidate list that produced the last match. locateOnRoute and findNearestPoint fall back to
     * it when the bounding-box query around a fix returns no rows.
     */
    public List<RouteShape> cachedCandidates;
    /**
     * Most recent RouteStep built by locateOnRoute. It is replaced and cleared only while holding
     * the static lock.
     */
    public RouteStep lastResult;
    /**
     * Shape ids taken from the parser's stop line or from rows with _rdata15 = 1. A null value is
     * what lets getShapePoints and getAlternateShapePoints trim a short last segment.
     */
    public Integer shapeIndex;
    public Integer alternateIndex;
    /**
     * Parser holding the legs read by loadSavedRoute until refreshRoute stores them. releaseParser
     * empties it and sets it to null, after which refreshRoute returns 5.
     */
    public RouteKmlHandler xmlHandler;
    public final Context context;
    public final RouteDatabase database;

    /**
     * Keeps the application context instead of the caller's context, so the long-lived repository
     * does not hold on to an Activity. The preferences file is opened from that context.
     */
    public RouteRepository(Context context) {
        super();
        this.context = context.getApplicationContext();
        this.database = new RouteDatabase(this.context);
        this.hashedSerial = new String[]{"", ""};
        // The preferences file name is ColumnChecker.md5Hex of the class's fully qualified name,
        // so it stays the same only while the class name does.
        this.prefs = this.context.getSharedPreferences(ColumnChecker.md5Hex(RouteRepository.class.getName()), Context.MODE_PRIVATE);
        try {
            // getInt throws ClassCastException when the key holds a value of another type. In that
            // case the counter restarts at 0 and the stored value is overwritten with an int.
            this.lastRouteShapeId = this.prefs.getInt("lastRouteShapeId", 0);
        } catch (ClassCastException e) {
            this.lastRouteShapeId = 0;
            this.prefs.edit().putInt("lastRouteShapeId", this.lastRouteShapeId).apply();
        }

        try {
            // The stored form is a comma list such as "3,7,12". Parsing stops at the first entry
            // that is not a number, and ids read before it are kept: "3,x,7" yields only 3.
            String passedString = this.prefs.getString("passedvia", null);
            if (passedString != null) {
                String[] ids = passedString.split(",");
                for (String id : ids) {
                    this.passedViaIds.add(Integer.parseInt(id));
                }
            }
        } catch (ClassCastException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the plain-text status that leads the server reply one byte at a time. If the text so
     * far is exactly "0" when another byte arrives, that byte is dropped and everything after it
     * is unzipped into fileOutputStream. Any other status, such as "2,token" or "-3", is read to
     * the end of the stream and returned whole, with nothing written to the file. A lone "0"
     * followed by end of stream also returns "0" with an empty file. Returns null on an
     * IOException.
     */
    public final String readCompressedResponse(InputStream inputStream, FileOutputStream fileOutputStream) {
        try {
            StringBuilder sb = new StringBuilder();
            boolean z;
            while (true) {
                int rd = inputStream.read();
                if (rd == -1) {
                    z = false;
                    break;
                }
                // a bare "0" status is followed by one separator byte, then the gzip payload
                if ("0".equals(sb.toString())) {
                    z = true;
                    break;
                }
                sb.append((char) rd);
            }

            if (z) {
                // Copies the inflated payload in 128 KiB chunks until GZIPInputStream reports end
                // of data.
                byte[] bArr = new byte[131072];
                GZIPInputStream gZIPInputStream = new GZIPInputStream(inputStream);
                try {
                    for (int r = gZIPInputStream.read(bArr, 0, 131072);
                         r != -1;
                         r = gZIPInputStream.read(bArr, 0, 131072)) {
                        fileOutputStream.write(bArr, 0, r);
                    }
                    // The output stream is closed here on the gzip path. The callers' finally
                    // blocks flush and close it a second time.
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } finally {
                    try {
                        gZIPInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the shared instance, or throws IllegalStateException when none has been set.
     */
    public static RouteRepository getInstance2() {
        RouteRepository current = instance;
        if (current == null) throw new IllegalStateException("Calling getInstance() without calling newInstance() first.");
        return current;
    }

    /**
     * Id of the first routeshapes row flagged with _rdata15 = 1, or null when there is no such row
     * or its id is NULL. swapShapeTables uses it to refill shapeIndex.
     */
    public Integer findPrimaryShapeId() {
        SQLiteDatabase db = this.database.getReadableDatabase();
        Cursor cursor = db.query("routeshapes", new String[]{"_id"}, "_rdata15=1", null, null, null, null);
        try {
            if (cursor != null && MapUtils.moveToFirstSafe(cursor) && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Same lookup against routeshapes_1, the alternate route's table. swapShapeTables uses the
     * result to refill alternateIndex.
     */
    public Integer findSecondaryShapeId() {
        SQLiteDatabase db = this.database.getReadableDatabase();

        Cursor cursor = db.query("routeshapes_1", new String[]{"_id"}, "_rdata15=1", null, null, null, null);

        try {
            if (cursor != null && MapUtils.moveToFirstSafe(cursor) && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return null;
    }

    /**
     * Returns one position for every i units of accumulated _rdata5, adding layoverMins from the
     * extra JSON of type-12 placemarks whose id is in _rdata1. The check runs before a row's value
     * is added, so the point taken is the row where a crossing is first noticed. With i = 60 and
     * _rdata5 values 50, 50, 150, the third row is emitted once and leaves 40, then 150 more is
     * added. Anything after the last row is dropped. i must be positive, because at zero tick /
     * interval gives NaN or Infinity.
     */
    public List<LatLon> sampleShapePoints(int i) {
        Cursor query = this.database.queryRouteShapes(new String[]{"_rdata2", "_rdata3", "_rdata5", "_rdata1"});
        try {
            if (query != null && MapUtils.moveToFirstSafe(query)) {
                List<LatLon> arrayList = new ArrayList<>(query.getCount());
                int columnIndexOrThrow = query.getColumnIndexOrThrow("_rdata2");
                int columnIndexOrThrow2 = query.getColumnIndexOrThrow("_rdata3");
                int columnIndexOrThrow3 = query.getColumnIndexOrThrow("_rdata5");
                int columnIndexOrThrow4 = query.getColumnIndexOrThrow("_rdata1");
                double tick = 0.0d;
                do {
                    double interval = i;
                    if (tick >= interval) {
                        LatLon latLon = new LatLon(query.getDouble(columnIndexOrThrow), query.getDouble(columnIndexOrThrow2));
                        // When the built-up tick spans several intervals, the same row is
                        // repeated: a tick of 130 with i = 60 adds the row twice and leaves 10.
                        int repeat = Double.valueOf(tick / interval).intValue();
                        for (int n = 0; n < repeat; n++) {
                            arrayList.add(latLon);
                        }
                        tick %= interval;
                    }
                    tick += query.getDouble(columnIndexOrThrow3);
                    if (!query.isNull(columnIndexOrThrow4)) {
                        Placemark loadPlacemark = getPlacemark(query.getInt(columnIndexOrThrow4));
                        if (loadPlacemark != null && loadPlacemark.type == 12 && loadPlacemark.teltaVex != null && !TextUtils.isEmpty(loadPlacemark.teltaVex.extra)) {
                            try {
                                // Layover minutes go into the same running total as the row
                                // values. A malformed extra string is logged and adds nothing.
                                tick += (double) new JSONObject(loadPlacemark.teltaVex.extra).optInt("layoverMins", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } while (query.moveToNext());
                return Collections.unmodifiableList(arrayList);
            }
            return Collections.unmodifiableList(new ArrayList<LatLon>(0));
        } finally {
            if (query != null) query.close();
        }
    }

    /**
     * Returns the cached vehicle, or builds it from column 1 of the saved route row. Returns null
     * when there is no row, and nothing is cached then, so later calls query again. Malformed JSON
     * is rethrown as an unchecked RuntimeException.
     */
    public Vehicle loadVehicle() {
        if (this.vehicle != null) return this.vehicle;
        Cursor cursor = this.database.querySavedRoute();
        try {
            if (cursor != null && MapUtils.moveToFirstSafe(cursor)) {
                this.vehicle = Vehicle.fromJson(new JSONObject(cursor.getString(1))).build();
                return this.vehicle;
            }
            return null;
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Loads and caches the route through getRoute, so it can throw RuntimeException when the
     * stored JSON is malformed.
     */
    public boolean hasRoute() {
        return this.getRoute() != null;
    }

    /**
     * Posts the serial exactly as given and maps the reply to a status. The status is -1 when the
     * server is unreachable, the reply code is not 200, or parsing fails before the status is set.
     * It is 0 when there is no subscription object, 1 when active, 2 when expired, and 3 or 4 for
     * the same two cases with trial "1". Code and message come from the reply, or are 500 plus an
     * error text on failure.
     */
    public final AccountInfo fetchSubscription(String serial) {
        int status = -1;
        UrlFetcher urlHelper = new UrlFetcher();
        urlHelper.addUrl(String.format("https://%s/truckroutes2/orders/subscriptions.php", "primary.example"));
        urlHelper.post = true;
        // The connect timeout is short at 500 ms, while the read may take up to 60 s.
        urlHelper.connectTimeout = 500;
        urlHelper.readTimeout = 60000;
        urlHelper.doInput = true;
        IntentFactory.addParam("serial", serial, urlHelper.params.pairs);
        String email = null;
        String orderId = null;
        String date = null;
        int code;
        String message;
        // addParamAndExecute appends the platform pair, and its boolean result picks between
        // parsing the reply and the unreachable branch.
        if (IntentFactory.addParamAndExecute("platform", "android", urlHelper.params.pairs, urlHelper)) {
            try {
                JSONObject object = new JSONObject(urlHelper.getResponse());
                code = Integer.parseInt(object.getString("code"));
                message = object.getString("message");
                if (code == 200) {
                    if (object.has("subscription")) {
                        JSONObject subscription = object.getJSONObject("subscription");
                        email = subscription.getString("order_email");
                        orderId = subscription.getString("order_id");
                        date = subscription.getString("date");
                        // An expired value of "0" gives 1 and any other number gives 2. Text that
                        // is not a number throws NumberFormatException, which leads to code 500.
                        status = Integer.parseInt(subscription.getString("expired")) != 0 ? 2 : 1;
                        if ("1".equals(subscription.optString("trial"))) {
                            status = status == 2 ? 4 : 3;
                        }
                    } else {
                        status = 0;
                    }
                }
            } catch (JSONException | NumberFormatException e) {
                message = e.getMessage();
                code = 500;
            }
        } else {
            message = "Unable to contact server";
            status = -1;
            code = 500;
        }
        return new AccountInfo(status, email, orderId, date, code, message);
    }

    /**
     * Must run off the main thread. The serial is first combined with the device id and hashed by
     * getHashedSerial, unlike a direct fetchSubscription call.
     */
    public AccountInfo checkSubscription(String serial) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Don't run this on the UI thread!");
        }
        return fetchSubscription(getHashedSerial(serial));
    }

    /**
     * Parses ttroute.xml, written by requestRoute, and keeps the parser in xmlHandler for
     * refreshRoute. Returns 0 on success, 5 when the file cannot be opened or read, and 6 on a
     * parse error or when the handler has no leg 0. Once the file has been opened it is deleted
     * whatever the outcome, so a second call returns 5 until a new request writes it again.
     */
    public int loadSavedRoute() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Don't run this on the UI thread!");
        }

        int result = 0;
        this.releaseParser();
        try {
            File file = this.context.getFileStreamPath("ttroute.xml");
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file), 131072);
            try {
                // Any handler left by an earlier parse is emptied before the new one is stored, so
                // two parses never share lists.
                this.releaseParser();
                RouteKmlHandler kmlHandler = new RouteKmlHandler();
                this.xmlHandler = kmlHandler;
                RouteKmlHandler.newParser().parse(inputStream, kmlHandler);
                // Destination, points and indexes are replaced under the monitor that
                // getShapePoints takes, so a reader never sees points from one route with the
                // destination or index of another.
                synchronized (this) {
                    Cursor cursor = this.database.queryPendingRoute();

                    try {
                        if (cursor != null && MapUtils.moveToFirstSafe(cursor)) {
                            JSONObject jSONObject = new JSONObject(cursor.getString(0));
                            // The pending route row gives the destination. When that row is
                            // missing or its JSON is bad, destination keeps its previous value.
                            this.destination = new Route.Builder(jSONObject).build().endPlace;
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    } finally {
                        if (cursor != null) cursor.close();
                    }

                    this.shapePoints = kmlHandler.getPoints(0);
                    this.shapeIndex = kmlHandler.getStopLine(0);
                    try {
                        // A reply with a single leg makes getPoints(1) throw
                        // IndexOutOfBoundsException, which leaves both alternate fields null.
                        this.alternateShapePoints = kmlHandler.getPoints(1);
                        this.alternateIndex = kmlHandler.getStopLine(1);
                    } catch (IndexOutOfBoundsException e) {
                        this.alternateShapePoints = null;
                        this.alternateIndex = null;
                    }
                }
            } catch (SAXException | ParserConfigurationException | IndexOutOfBoundsException e) {
                e.printStackTrace();
                this.releaseParser();
                result = 6;
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                file.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.releaseParser();
            result = 5;
        }
        return result;
    }

    /**
     * Forgets the parsed shape data in memory only. The stored tables stay untouched and can be
     * reloaded, as swapShapeTables does.
     */
    public void clearCachedRoute() {
        synchronized (this) {
            this.shapePoints = null;
            this.alternateShapePoints = null;
            this.shapeIndex = null;
            this.alternateIndex = null;
            this.destination = null;
        }
    }

    /**
     * Sends a report with the device's hashed id and a client and OS string. Returns 0 for the
     * reply "1", -2 for "-1" or "-2", and 2 for any other reply or a failed request. Coordinates
     * are formatted with Locale.US, so the decimal separator is a point whatever the device
     * locale.
     */
    public int sendCustomerReport(String serial, LatLon latLon, Float f, String str, String str2, long j, long j2, LatLon latLon2, Float f2, Float f3) {
        String str3;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Don't run this on the UI thread!");
        }
        try {
            // The client tag is the app's versionName followed by ":bus". It is empty when the
            // package lookup fails.
            str3 = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName + ":bus";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            str3 = "";
        }
        UrlFetcher urlHelper = new UrlFetcher();
        urlHelper.addUrl(String.format("https://%s/truckroutes2/support/customer_report.php", "primary.example"));
        urlHelper.post = true;
        urlHelper.connectTimeout = 60000;
        urlHelper.readTimeout = 60000;
        urlHelper.doInput = true;
        IntentFactory.addParam("phoneId", getHashedSerial(serial), urlHelper.params.pairs);
        IntentFactory.addParam("os", String.format("v%s,%s,%s", str3, Build.MANUFACTURER, Build.MODEL), urlHelper.params.pairs);
        IntentFactory.addParam("lat", String.format(Locale.US, "%.6f", latLon.latitude), urlHelper.params.pairs);
        IntentFactory.addParam("lon", String.format(Locale.US, "%.6f", latLon.longitude), urlHelper.params.pairs);
        // Optional values are sent only when present: bearing when f is non-null, date and
        // timestamp when greater than zero, and the current position when latLon2 is set.
        if (f != null) {
            IntentFactory.addParam("bearing", String.format(Locale.US, "%.1f", f), urlHelper.params.pairs);
        }
        IntentFactory.addParam("type", str, urlHelper.params.pairs);
        IntentFactory.addParam("text", str2, urlHelper.params.pairs);
        if (j > 0) {
            IntentFactory.addParam("date", Long.toString(j), urlHelper.params.pairs);
        }
        if (j2 > 0) {
            IntentFactory.addParam("timestamp", Long.toString(j2), urlHelper.params.pairs);
        }
        if (latLon2 != null) {
            IntentFactory.addParam("cur_lat", String.format(Locale.US, "%.6f", latLon2.latitude), urlHelper.params.pairs);
            IntentFactory.addParam("cur_lon", String.format(Locale.US, "%.6f", latLon2.longitude), urlHelper.params.pairs);
            // Current speed is sent only when it is known and not -1, and heading only together
            // with a speed.
            if (f2 != null && f2 != -1) {
                IntentFactory.addParam("cur_speed", String.format(Locale.US, "%.2f", f2), urlHelper.params.pairs);
                if (f3 != null) {
                    IntentFactory.addParam("cur_heading", String.format(Locale.US, "%.2f", f3), urlHelper.params.pairs);
                }
            }
        }
        if (urlHelper.execute()) {
            switch (urlHelper.getResponse()) {
                case "1":
                    return 0;
                case "-1":
                case "-2":
                    return -2;
                default:
                    return 2;
            }
        }
        return 2;
    }

    /**
     * Posts the purchase data, its signature and an extra string. Returns 0 for reply code 200, -6
     * for 202, 1 for any other code, 2 when the reply is not JSON with an int code, and 4 when the
     * request fails.
     */
    public int verifyPurchase(String str, String str2, String str3) {
        int i = 1;
        UrlFetcher urlHelper = new UrlFetcher();

        urlHelper.addUrl(String.format("https://%s/truckroutes2/orders/orders_googleplay_billing_v3.php", "primary.example"));

        urlHelper.post = true;
        IntentFactory.addParam("purchase_data", str, urlHelper.params.pairs);
        IntentFactory.addParam("signature", str2, urlHelper.params.pairs);
        IntentFactory.addParam("extra", str3, urlHelper.params.pairs);

        urlHelper.connectTimeout = 500;
        urlHelper.readTimeout = 60000;
        urlHelper.doInput = true;

        if (urlHelper.execute()) {
            String response = urlHelper.getResponse();
            try {
                int i3 = new JSONObject(response).getInt("code");
                if (i3 == 200) {
                    i = 0;
                } else if (i3 == 202) {
                    i = -6;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                i = 2;
            }
        } else {
            i = 4;
        }
        return i;
    }

    /**
     * For i == 1, when the alternate view has rows, swaps every primary table with its _1 partner
     * inside one transaction. It then rebuilds views and indexes and reloads the cached points and
     * shape ids. Returns 0 after a swap and -1 when nothing was swapped, including any other value
     * of i. A failing rename ends the transaction without marking it successful, so it is rolled
     * back, and the exception propagates.
     */
    public int swapShapeTables(int i) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Don't run this on the UI thread!");
        } else {
            boolean z = false;
            int result = 0;

            SQLiteDatabase db = this.database.getWritableDatabase();

            try {
                db.beginTransaction();
                if (i == 1 && DatabaseUtils.queryNumEntries(db, "viewplacemarks_1") > 0) {
                    z = true;
                    // Each swap goes through a spare name (foo, bar, baz, qux), because a table
                    // cannot be renamed to a name another table still holds. The three rounds are:
                    // alternate to spare, primary to alternate, spare to primary.
                    this.database.renameTable(db, "routeshapes_1", "foo");
                    this.database.renameTable(db, "placemarks_1", "bar");
                    this.database.renameTable(db, "routeshapecorridor_1", "baz");
                    this.database.renameTable(db, "milemarkercorridor_1", "qux");
                    this.database.renameTable(db, "routeshapes", "routeshapes_1");
                    this.database.renameTable(db, "placemarks", "placemarks_1");
                    this.database.renameTable(db, "routeshapecorridor", "routeshapecorridor_1");
                    this.database.renameTable(db, "milemarkercorridor", "milemarkercorridor_1");
                    this.database.renameTable(db, "foo", "routeshapes");
                    this.database.renameTable(db, "bar", "placemarks");
                    this.database.renameTable(db, "baz", "routeshapecorridor");
                    this.database.renameTable(db, "qux", "milemarkercorridor");
                    // Views and indexes are created again after the renames, before the
                    // transaction is committed.
                    this.database.createViews(db);
                    this.database.createIndexes(db);
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }

            if (z) {
                // The in-memory copies are reloaded from the swapped tables so they match the new
                // primary and alternate.
                this.shapePoints = getRouteShapes();
                this.alternateShapePoints = getAlternateRouteShapes();
                this.shapeIndex = findPrimaryShapeId();
                this.alternateIndex = findSecondaryShapeId();
            } else {
                result = -1;
            }

            return result;
        }
    }

    /**
     * Places a GPS fix on the stored route and returns a RouteStep whose routeId gives the
     * outcome. 1 means no route, 2 means no candidate shapes near the fix and none cached, 3 means
     * no placemarks or no segment matched, and 0 means success. On success the step carries the
     * snapped position, distance off route, speed limit, the next and following placemarks, and
     * distance and time to the next placemark, via and destination. Every outcome is also stored
     * in lastResult.
     */
    public RouteStep locateOnRoute(LatLon latLon, float bearing, float speed, boolean checkPassedVias) {
        RouteStep.Builder bVar = new RouteStep.Builder();
        bVar.position = latLon;
        // the step's readers take the speed from initialHeading and the bearing from finalHeading
        bVar.finalHeading = bearing;
        bVar.speed = bVar.initialHeading = speed;
        RouteStep a;
        Route r = getRoute();
        if (r == null) {
            bVar.routeId = 1;
            a = bVar.build();
        } else {
            // Stamps the step with ColumnChecker.md5Hex of the route's string form, which ties the
            // step to the route it was computed against.
            bVar.routeHash = ColumnChecker.md5Hex(r.toString());
            double[] northeast = new double[2];
            double[] southwest = new double[2];
            // GeoMath.destinationPoint is asked for points at distance 2000 along bearings 45 and
            // 225. Those points become the northeast and southwest corners of the search box.
            GeoMath.destinationPoint(bVar.position.latitude, bVar.position.longitude, 45.0f, 2000.0f, null, northeast);
            GeoMath.destinationPoint(bVar.position.latitude, bVar.position.longitude, 225.0f, 2000.0f, null, southwest);

            List<RouteShape> candidates = this.findShapesInBounds(new LatLonBounds(new LatLon(southwest[0], southwest[1]), new LatLon(northeast[0], northeast[1])));
            int size = candidates.size();
            if (size < 1) {
                candidates = this.cachedCandidates;
                if (candidates != null) {
                    size = candidates.size();
                }
            }
            if (candidates == null) {
                bVar.routeId = 2;
                a = bVar.build();
            } else {
                // The cache is dropped before matching and set again only when a segment matches,
                // so a failed match leaves nothing to fall back on for the next fix.
                this.cachedCandidates = null;

                double[] projection = new double[3];
                float[] distanceResult = new float[1];

                bVar.distanceFromRoute = -1.0;
                bVar.routeShapeId = -1;
                // With lastRouteShapeId = 40, only segments ending at shape 39 or later are
                // considered, which allows at most one segment of backward movement.
                int minimumShapeId = this.lastRouteShapeId - 1;
                // Consecutive candidates form segments. Pairs whose ids are not adjacent are
                // skipped further down, which happens where the box catches separate stretches of
                // the route.
                RouteShape previous = candidates.get(0);
                List<Placemark> allPlacemarks = this.getAllPlacemarks();
                int placemarkCount = allPlacemarks.size();
                if (placemarkCount == 0) {
                    bVar.routeId = 3;
                    a = bVar.build();
                } else {
                    // the step's readers take the route's last placemark from prevPlacemark and the one
                    // behind the vehicle from lastPlacemark
                    int lastShapeId = (bVar.prevPlacemark = allPlacemarks.get(placemarkCount - 1)).routeShapeId;
                    boolean hasVias = r.hasViaPlaces();
                    if (hasVias) {
                        // Finds the first via, by list index, not yet marked passed. It becomes
                        // the search limit, so snapping cannot jump past a via still ahead. When
                        // checkPassedVias is set and that via ends the segment just reached, a fix
                        // within 152.4 m (distanceBetween returns metres) marks it passed,
                        // persists the list, and moves on to the next via.
                        for (int i = 0; i < placemarkCount; i++) {
                            if (!this.passedViaIds.contains(i)) {
                                Placemark via = allPlacemarks.get(i);
                                if (via.type == 12) {
                                    if (checkPassedVias && via.routeShapeId - 1 == this.lastRouteShapeId) {
                                        Location.distanceBetween(bVar.position.latitude, bVar.position.longitude, via.position.latitude, via.position.longitude, distanceResult);
                                        if (distanceResult[0] > 152.4f) {
                                            lastShapeId = via.routeShapeId;
                                            break;
                                        }
                                        if (via.type == 12) {
                                            this.passedViaIds.add(via.index);
                                            this.prefs.edit().putString("passedvia", TextUtils.join(",", this.passedViaIds)).apply();
                                        }
                                        continue;
                                    }
                                    lastShapeId = via.routeShapeId;
                                    break;
                                }
                            }
                        }
                    }

                    // Starting bound for the projection score in projection[0]. Any segment
                    // scoring below it becomes the match.
                    double best = 1.34217727E08;
                    for (int i = 1; i < size; i++) {
                        RouteShape current = candidates.get(i);
                        if (current.id > lastShapeId) {
                            break;
                        }
                        if (current.id >= minimumShapeId && previous.id + 1 == current.id) {
                            // Coordinates are passed longitude first. The projection comes back
                            // with the score in slot 0, longitude in slot 1 and latitude in slot
                            // 2.
                            GeoMath.nearestPointOnSegment(bVar.position.longitude, bVar.position.latitude, previous.position.longitude, previous.position.latitude, current.position.longitude, current.position.latitude, projection);
                            // The heading test runs only once progress exists and both bearing and
                            // speed are known, meaning neither is -1.
                            if (this.lastRouteShapeId != 0 && bVar.finalHeading != -1.0f && bVar.speed != -1.0f) {
                                boolean aligned;
                                // Above 4.4704 in speed, the heading counts as aligned when it
                                // lies within 45° of the segment's bearing. For a bearing of 350
                                // the window is 305 to 35, wrapping through north, so a heading of
                                // 10 passes. At lower speed every segment gets the same penalty,
                                // which leaves their ranking unchanged.
                                if (bVar.speed > 4.4704) {
                                    float[] segment = new float[2];
                                    float heading = GeoMath.normalizeBearing(bVar.finalHeading);
                                    Location.distanceBetween(previous.position.latitude, previous.position.longitude, current.position.latitude, current.position.longitude, segment);
                                    float v = GeoMath.normalizeBearing(segment[1] + 45.0f);
                                    float v2 = GeoMath.normalizeBearing(segment[1] - 45.0f);
                                    aligned = v2 > v ? heading >= v2 && heading < 360.0f || heading <= v && heading >= 0.0f : heading >= v2 && heading <= v;
                                } else {
                                    aligned = false;
                                }
                                // segments not matching the heading are penalised
                                if (!aligned) {
                                    projection[0] += 1000.0d;
                                }
                            }
                            // The best segment so far supplies the step's shape id, which is the
                            // id of the segment's end row, along with its end point and the start
                            // row's data12, data13 and data14. distanceFromRoute is the fix's
                            // distance in metres from the snapped point.
                            if (projection[0] < best) {
                                Location.distanceBetween(bVar.position.latitude, bVar.position.longitude, projection[2], projection[1], distanceResult);
                                bVar.routeShapeId = current.id;
                                bVar.endPosition = current.position;
                                bVar.data13 = previous.data13;
                                bVar.data12 = previous.data12;
                                bVar.data14 = previous.data14;
                                bVar.snappedPosition = new LatLon(projection[2], projection[1]);
                                bVar.distanceFromRoute = distanceResult[0];
                                best = projection[0];
                            }
                        }
                        previous = current;
                    }
                    int foundShapeId = bVar.routeShapeId;
                    if (foundShapeId == -1) {
                        bVar.routeId = 3;
                        a = bVar.build();
                    } else {
                        this.cachedCandidates = candidates;
                        // The speed limit is read from _rdata7 of the row at the segment's start.
                        // A positive value is mph and gives km/h by truncation, so 55 becomes 88.
                        // A negative value is km/h, so -100 gives 100 km/h and 62 mph. Zero leaves
                        // both unset.
                        if (foundShapeId > 0) {
                            Cursor query = this.database.queryRouteShape(foundShapeId - 1, new String[]{"_rdata7"});
                            int speedLimit = 0;
                            if (query != null) {
                                try {
                                    if (MapUtils.moveToFirstSafe(query)) {
                                        speedLimit = query.getInt(0);
                                    }
                                } finally {
                                    query.close();
                                }
                            }
                            if (speedLimit > 0) {
                                bVar.speedLimitMph = speedLimit;
                                bVar.speedLimitKmh = (int) (((double) speedLimit) * 1.60934d);
                            } else if (speedLimit < 0) {
                                bVar.speedLimitMph = (int) ((bVar.speedLimitKmh = Math.abs(speedLimit)) * 0.621371d);
                            }
                        }
                        // Placemarks are in _id order, and the first one whose shape id is not
                        // behind the match is the next one ahead. Its name comes from
                        // getInstructionText, which reads the placemark before it. If none
                        // qualifies, nextPlacemark stays null and the distance and time block
                        // below is skipped.
                        for (int i = 0; i < placemarkCount; i++) {
                            Placemark placemark = allPlacemarks.get(i);
                            if (placemark.routeShapeId < bVar.routeShapeId) {
                                continue;
                            }
                            bVar.nextPlacemark = placemark;
                            bVar.placemark = placemark; // the step ahead, as the step's readers name it
                            CharSequence charSequence = this.getInstructionText(placemark);
                            if (charSequence != null) {
                                bVar.name = charSequence.toString();
                            }
                            // The placemark after the next one is taken only when the next one is
                            // not on the same shape as the route's last placemark.
                            if (bVar.nextPlacemark.routeShapeId != bVar.prevPlacemark.routeShapeId) {
                                bVar.followingPlacemark = allPlacemarks.get(i + 1);
                            }
                            if (i > 0) {
                                bVar.lastPlacemark = allPlacemarks.get(i - 1);
                            }
                            // The via to report is the next placemark itself when it is type 12.
                            // Otherwise it is the one its nextVia index points to, provided that
                            // index is in range.
                            if (hasVias) {
                                if (placemark.type == 12) {
                                    bVar.viaPlacemark = placemark;
                                } else {
                                    int viaIndex = placemark.nextVia;
                                    if (viaIndex != -1 && viaIndex < placemarkCount) {
                                        bVar.viaPlacemark = allPlacemarks.get(viaIndex);
                                    }
                                }
                            }
                            break;
                        }
                        int newShapeId = bVar.routeShapeId;
                        if (bVar.nextPlacemark != null) {
                            // Distance to the next placemark is the straight line from the snapped
                            // point to the matched segment's end, plus _rdata4 summed over rows
                            // fromId to toId - 1. For example, fromId 10 and toId 13 add rows 10,
                            // 11 and 12.
                            Location.distanceBetween(bVar.snappedPosition.latitude, bVar.snappedPosition.longitude, bVar.endPosition.latitude, bVar.endPosition.longitude, distanceResult);
                            double toShapeEnd = distanceResult[0];
                            long fromId = bVar.routeShapeId;
                            long toId = bVar.nextPlacemark.routeShapeId;
                            double alongRoute = 0.0d;
                            if (fromId < toId) {
                                String sql = String.format("SELECT SUM(`%s`) AS 'dist' FROM `%s` WHERE `%s` >= ? AND `%s` < ?",
                                        "_rdata4", "routeshapes", "_id", "_id");
                                Cursor cursor = this.database.getReadableDatabase()
                                        .rawQuery(sql, new String[]{Long.toString(fromId), Long.toString(toId)});
                                try {
                                    if (MapUtils.moveToFirstSafe(cursor)) {
                                        alongRoute = cursor.getDouble(0);
                                    }
                                } finally {
                                    cursor.close();
                                }
                            }
                            bVar.distToNext = toShapeEnd + alongRoute;
                            // When the next placemark is the last one and the match is on its
                            // final segment or beyond, an off-route distance larger than the
                            // remaining distance replaces it. newShapeId then becomes 0, which on
                            // the next fix reopens the whole route and turns off the heading test.
                            if (bVar.prevPlacemark.equals(bVar.nextPlacemark) && bVar.routeShapeId >= bVar.prevPlacemark.routeShapeId - 1) {
                                double offRoute = bVar.distanceFromRoute;
                                if (offRoute > bVar.distToNext) {
                                    bVar.distToNext = offRoute;
                                    newShapeId = 0;
                                }
                            }
                            Placemark previousPlacemark = bVar.lastPlacemark;
                            if (previousPlacemark == null) {
                                bVar.timeToNext = bVar.nextPlacemark.timeToDest;
                            } else {
                                // Above a speed of 8, time is distance divided by speed and then
                                // by 60. Otherwise time is prorated from the stored leg: 500 left
                                // of a 2000 leg that takes 4 gives 1. A zero-length leg divides by
                                // 1e-6 instead of zero.
                                float currentSpeed = bVar.speed;
                                if (currentSpeed > 8.0f) {
                                    bVar.timeToNext = bVar.distToNext / currentSpeed / 60.0d;
                                } else {
                                    double distanceDelta = previousPlacemark.distToDest - bVar.nextPlacemark.distToDest;
                                    double durationDelta = previousPlacemark.timeToDest - bVar.nextPlacemark.timeToDest;
                                    double divisor = distanceDelta == 0.0d ? 1.0E-6d : distanceDelta;
                                    bVar.timeToNext = bVar.distToNext / divisor * durationDelta;
                                }
                            }
                            Placemark next = bVar.nextPlacemark;
                            bVar.distToDest = bVar.distToNext + next.distToDest;
                            // Time to the destination includes the next placemark's layoverTime,
                            // which holds the layover minutes still ahead at that point.
                            bVar.timeToDest = bVar.timeToNext + next.timeToDest + next.layoverTime;
                            if (bVar.followingPlacemark != null) {
                                bVar.followingDistance = next.distToNext;
                                bVar.followingDuration = next.timeToNext;
                            }
                            // If the via is the next placemark, the figures to the via equal those
                            // to the next placemark. Otherwise the next placemark's own stored
                            // distance and time to its via are added.
                            if (bVar.viaPlacemark != null) {
                                if (bVar.viaPlacemark.equals(next)) {
                                    bVar.distToNextVia = bVar.distToNext;
                                    bVar.timeToNextVia = bVar.timeToNext;
                                } else {
                                    bVar.distToNextVia = bVar.distToNext + bVar.nextPlacemark.distToNextVia;
                                    bVar.timeToNextVia = bVar.timeToNext + bVar.nextPlacemark.timeToNextVia;
                                }
                            }
                        }
                        bVar.distToPrev = bVar.distanceFromRoute; // the distance off the route, as the step's readers name it
                        bVar.nextIndex = bVar.routeShapeId;
                        bVar.routeId = 0;
                        // Preferences are written only when the shape id changes, not on every
                        // fix.
                        if (this.lastRouteShapeId != newShapeId) {
                            this.lastRouteShapeId = newShapeId;
                            this.prefs.edit().putInt("lastRouteShapeId", this.lastRouteShapeId).apply();
                        }
                        a = bVar.build();
                    }
                }
            }
        }
        // lastResult is replaced by a RouteStep built from the step being returned, while holding
        // the static lock.
        synchronized (RouteRepository.lock) {
            this.lastResult = new RouteStep(a);
            return a;
        }
    }

    /**
     * Covers a polyline with padded boxes whose diagonal stays within about f metres. A box grows
     * point by point. When an outside point would push its span in degrees past f / 111200,
     * distanceBetween checks the real diagonal. If that is over f, the box is closed and a new one
     * starts from the last point that grew the old box, so neighbouring boxes share a point. With
     * f = 91.44 the degree limit is about 0.000822 and the padding about 0.000411. A list with
     * fewer than two points gives no boxes.
     */
    public final List<LatLonBounds> buildBounds(List<LatLon> list, float f) {
        double d2 = f / 111200.0;
        double d3 = d2 / 2.0d;
        int i = 1;
        float[] fArr = new float[1];
        ArrayList<LatLonBounds> arrayList = new ArrayList<>();
        int size = list.size();
        if (size > 1) {
            LatLonBounds.Builder builder = new LatLonBounds.Builder();
            builder.includePoint(list.get(0));
            builder.includePoint(list.get(1));
            LatLonBounds a = builder.build();
            for (int i2 = 2; i2 < size; i2++) {
                LatLon latLon = list.get(i2);
                if (!a.contains(latLon)) {
                    LatLonBounds expanded = a.extend(latLon);
                    // The cheap span test in degrees comes first. Longitude degrees shrink away
                    // from the equator, so the exact metre check is needed before a box is closed.
                    if (expanded.northeast.latitude - expanded.southwest.latitude > d2
                            || expanded.northeast.longitude - expanded.southwest.longitude > d2) {
                        Location.distanceBetween(expanded.northeast.latitude, expanded.northeast.longitude, expanded.southwest.latitude, expanded.southwest.longitude, fArr);
                        if (fArr[0] > f) {
                            // Padding: the northeast corner is pushed out by d3, then the
                            // southwest of that result is pushed out by d3, so the box grows by d3
                            // on every side.
                            LatLonBounds d4 = a.extend(new LatLon(a.northeast.latitude + d3, a.northeast.longitude + d3));
                            LatLon latLon2 = d4.southwest;
                            arrayList.add(d4.extend(new LatLon(latLon2.latitude - d3, latLon2.longitude - d3)));
                            LatLonBounds.Builder restart = new LatLonBounds.Builder();
                            restart.includePoint(list.get(i));
                            restart.includePoint(list.get(i2));
                            expanded = restart.build();
                        }
                    }
                    i = i2;
                    a = expanded;
                }
            }
            LatLonBounds d5 = a.extend(new LatLon(a.northeast.latitude + d3, a.northeast.longitude + d3));
            LatLon latLon3 = d5.southwest;
            arrayList.add(d5.extend(new LatLon(latLon3.latitude - d3, latLon3.longitude - d3)));
        }
        return arrayList;
    }

    /**
     * Copies id and position of every routeshapes row from lastRouteShapeId onward into
     * routeshapes_cache, creating the table if needed and emptying it first. repairCacheIfStale
     * later compares this snapshot with both route tables. Clearing and filling happen in one
     * transaction, so a failure keeps the old snapshot.
     */
    public void buildShapeCache() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Don't run this on the UI thread!");
        }

        int max = this.lastRouteShapeId;
        SQLiteDatabase db = this.database.getWritableDatabase();

        try {
            db.beginTransaction();
            db.execSQL(String.format(
                    "CREATE TABLE IF NOT EXISTS `%s` (`%s` INTEGER PRIMARY KEY, `%s` REAL, `%s` REAL)",
                    "routeshapes_cache",
                    "_id",
                    "_rdata2",
                    "_rdata3"
            ));
            db.delete("routeshapes_cache", null, null);
            db.execSQL(String.format(
                    Locale.US,
                    "INSERT INTO `%s` SELECT `%s`, `%s`, `%s` FROM `%s` WHERE `%s` >= '%d' ORDER BY `%s` ASC",
                    "routeshapes_cache",
                    "_id",
                    "_rdata2",
                    "_rdata3",
                    "routeshapes",
                    "_id",
                    max,
                    "_id"
            ));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Refreshes and reads both cache slots under one lock, so the returned digest always belongs
     * to rawSerial.
     */
    public synchronized String getHashedSerial(String rawSerial) {
        this.updateHashedSerial(rawSerial);
        return this.hashedSerial[1];
    }

    /**
     * Empties the parser's stop, distance, duration, speed sign and region lists and its text
     * buffer, then drops it. It always leaves xmlHandler null, so refreshRoute cannot store a leg
     * afterwards until loadSavedRoute parses again.
     */
    public final void releaseParser() {
        if (this.xmlHandler != null) {
            for (RouteKmlHandler.Route2 route2 : this.xmlHandler.routes) {
                route2.stops.clear();
                route2.distances.clear();
                route2.durations.clear();
                route2.speedSigns.clear();
                route2.regions.clear();
            }
            StringBuilder stringBuilder = this.xmlHandler.textBuffer;
            if (stringBuilder != null) {
                stringBuilder.setLength(0);
                this.xmlHandler.textBuffer = null;
            }
            this.xmlHandler.currentStop = null;
            this.xmlHandler.currentRoute = null;
            System.gc();
        }
        this.xmlHandler = null;
    }

    /**
     * Wipes both route slots, their corridors and the saved route row, resets the shape sequences,
     * and clears the cached route, vehicle and progress, including the persisted counter and via
     * list. After this, getRoute returns null and locateOnRoute reports routeId 1.
     */
    public void clearAllData() {
        synchronized (RouteRepository.lock) {
            this.lastResult = null;
        }
        this.cachedCandidates = null;
        SQLiteDatabase db = this.database.getWritableDatabase();
        this.database.resetSequence(db, "routeshapes");
        this.database.resetSequence(db, "routeshapes_1");
        db.delete("routeshapes", null, null);
        db.delete("routeshapes_1", null, null);
        db.delete("placemarks", null, null);
        db.delete("placemarks_1", null, null);
        db.delete("routeshapecorridor", null, null);
        db.delete("routeshapecorridor_1", null, null);
        db.delete("milemarkercorridor", null, null);
        db.delete("milemarkercorridor_1", null, null);
        db.delete("route", null, null);
        this.currentRoute = null;
        this.vehicle = null;
        this.lastRouteShapeId = 0;
        this.passedViaIds.clear();
        this.prefs.edit().putInt("lastRouteShapeId", this.lastRouteShapeId).remove("passedvia").apply();
    }

    /**
     * Returns the routeshapes rows inside the box in id order. It also adds the row just before
     * the first one and the row just after the last one, so segments crossing the box edge can
     * still be matched: rows 20 to 25 in the box give 19 to 26. A NULL _rdata14 becomes -1, and an
     * empty box gives an empty list.
     */
    public final List<RouteShape> findShapesInBounds(LatLonBounds latLonBounds) {
        String[] strArr = {"_id", "_rdata2", "_rdata3", "_rdata13", "_rdata12", "_rdata14"};
        LatLon southwest = latLonBounds.southwest;
        LatLon northeast = latLonBounds.northeast;
        // Filled in the order southwest longitude, northeast longitude, northeast latitude,
        // southwest latitude, which is the order RouteDatabase.BOUNDS_SELECTION binds them.
        this.database.boundsArgs[0] = Double.toString(southwest.longitude);
        this.database.boundsArgs[1] = Double.toString(northeast.longitude);
        this.database.boundsArgs[2] = Double.toString(northeast.latitude);
        this.database.boundsArgs[3] = Double.toString(southwest.latitude);
        Cursor query = this.database.getReadableDatabase()
                .query("routeshapes", this.database.shapeColumns(strArr, false), RouteDatabase.BOUNDS_SELECTION, this.database.boundsArgs, null, null, "_id ASC");
        if (query != null) {
            ArrayList<RouteShape> arrayList;
            try {
                if (!MapUtils.moveToFirstSafe(query)) {
                    return Collections.unmodifiableList(new ArrayList<RouteShape>(0));
                }
                arrayList = new ArrayList<>(query.getCount());
                do {
                    arrayList.add(new RouteShape(query.getLong(0), query.getDouble(1), query.getDouble(2), query.getString(3), query.getString(4), query.isNull(5) ? -1 : query.getInt(5)));
                } while (query.moveToNext());
            } finally {
                query.close();
            }
            int size = arrayList.size();
            if (size > 0) {
                long j = arrayList.get(0).id;
                if (j > 0) {
                    Cursor query2 = this.database.queryRouteShape(j - 1, strArr);
                    if (query2 != null) {
                        try {
                            if (MapUtils.moveToFirstSafe(query2)) {
                                arrayList.add(0, new RouteShape(query2.getLong(0), query2.getDouble(1), query2.getDouble(2), query2.getString(3), query2.getString(4), query2.isNull(5) ? -1 : query2.getInt(5)));
                                // size is recomputed after inserting at the front, so size - 1
                                // still points at the last row when the successor is looked up.
                                size = arrayList.size();
                            }
                        } finally {
                            query2.close();
                        }
                    }
                }
                Cursor query3 = this.database.queryRouteShape(((long) arrayList.get(size - 1).id) + 1, strArr);
                if (query3 != null) {
                    try {
                        if (MapUtils.moveToFirstSafe(query3)) {
                            arrayList.add(new RouteShape(query3.getLong(0), query3.getDouble(1), query3.getDouble(2), query3.getString(3), query3.getString(4), query3.isNull(5) ? -1 : query3.getInt(5)));
                        }
                    } finally {
                        query3.close();
                    }
                }
            }
            return Collections.unmodifiableList(arrayList);
        }
        return Collections.unmodifiableList(new ArrayList<RouteShape>(0));
    }

    /**
     * Lists the points where _rdata7, which locateOnRoute reads as the speed limit, differs from
     * the previous row's value. Each point is returned as a TeltaVex named "old|new", for example
     * "55|65". The self-join pairs each row with the row whose id is one lower, and rows whose new
     * value is 0 are left out. When shapeColumns returns no columns, no query runs and the list is
     * empty.
     */
    public List<TeltaVex> getAllPlacemarksGeo() {
        ArrayList<TeltaVex> arrayList = new ArrayList<>();
        String[] columns = {"_rdata2", "_rdata3", "_rdata17", "_rdata7"};
        StringBuilder selection = new StringBuilder();
        Cursor query = null;
        String[] shapeColumns = this.database.shapeColumns(columns, true);
        if (shapeColumns.length != 0) {
            for (String column : shapeColumns) {
                if (selection.length() > 0) {
                    selection.append(", ");
                }
                // _rdata17 is not read from the table. It is the previous row's _rdata7, aliased
                // so the reading loop can look it up by name.
                if (column.equals("_rdata17")) {
                    selection.append("`r`.`_rdata7` AS `_rdata17`");
                } else {
                    selection.append("`routeshapes`.`");
                    selection.append(column);
                    selection.append("`");
                }
            }
            String sql = String.format("SELECT %s FROM `%s` INNER JOIN `%s` `r` ON `r`.`%s` = (`%s`.`%s` - 1) WHERE `%s`.`%s` != `r`.`%s`",
                    selection.toString(), "routeshapes", "routeshapes", "_id", "routeshapes", "_id", "routeshapes",
                    "_rdata7", "_rdata7");
            query = this.database.getReadableDatabase().rawQuery(sql, null);
        }
        try {
            if (query != null && MapUtils.moveToFirstSafe(query)) {
                do {
                    double d = query.getDouble(query.getColumnIndexOrThrow("_rdata2"));
                    double d2 = query.getDouble(query.getColumnIndexOrThrow("_rdata3"));
                    int i = query.getInt(query.getColumnIndexOrThrow("_rdata17"));
                    int i2 = query.getInt(query.getColumnIndexOrThrow("_rdata7"));
                    if (i2 != 0) {
                        TeltaVex.Builder builder = new TeltaVex.Builder();
                        builder.setLatLon(d, d2);
                        builder.name = i + "|" + i2;
                        arrayList.add(builder.build());
                    }
                } while (query.moveToNext());
            }
            return arrayList;
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Relies on viewplacemarks ids running from 0 to count - 1, and fetches id count - 1. With no
     * rows it asks for id -1.
     */
    public Placemark getLastPlacemark() {
        return this.getPlacemark(Long.valueOf(DatabaseUtils.queryNumEntries(this.database.getReadableDatabase(), "viewplacemarks") - 1L).intValue());
    }

    /**
     * Builds one profile per shape row, with distFromStart being the sum of _rdata4 over all
     * earlier rows. Values 100 and 250 give 0, 100 and 350 for the first three rows. Altitude and
     * placemark id are null where their columns are NULL.
     */
    public List<ElevationProfile> getElevationProfiles() {
        Cursor query = this.database.queryRouteShapes(new String[]{"_rdata1", "_rdata2", "_rdata3", "_rdata4", "_rdata6", "_rdata13"});
        try {
            if (query != null && MapUtils.moveToFirstSafe(query)) {
                List<ElevationProfile> arrayList = new ArrayList<>(query.getCount());
                int columnIndexOrThrow = query.getColumnIndexOrThrow("_rdata1");
                int columnIndexOrThrow2 = query.getColumnIndexOrThrow("_rdata2");
                int columnIndexOrThrow3 = query.getColumnIndexOrThrow("_rdata3");
                int columnIndexOrThrow4 = query.getColumnIndexOrThrow("_rdata4");
                int columnIndexOrThrow5 = query.getColumnIndexOrThrow("_rdata6");
                int columnIndexOrThrow6 = query.getColumnIndexOrThrow("_rdata13");
                double tick = 0.0d;
                do {
                    ElevationProfile.Builder builder = new ElevationProfile.Builder();
                    builder.placemarkId = query.isNull(columnIndexOrThrow) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow));
                    builder.position = new LatLon(query.getDouble(columnIndexOrThrow2), query.getDouble(columnIndexOrThrow3));
                    builder.distFromStart = tick;
                    builder.altitude = query.isNull(columnIndexOrThrow5) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow5));
                    String data13 = query.isNull(columnIndexOrThrow6) ? null : query.getString(columnIndexOrThrow6);
                    builder.region = data13;
                    LatLon position = builder.position;
                    if (position == null) {
                        throw new IllegalArgumentException("position not set");
                    }
                    arrayList.add(new ElevationProfile(builder.placemarkId, position, builder.distFromStart, builder.altitude, data13));
                    tick += query.getDouble(columnIndexOrThrow4);
                } while (query.moveToNext());
                return Collections.unmodifiableList(arrayList);
            }
            return Collections.unmodifiableList(new ArrayList<ElevationProfile>(0));
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Boxes from the mile-marker corridor, which saveRouteLeg builds with an 11265 m limit. They
     * are read back in the same southwest-then-northeast coordinate order they are written, sorted
     * by _id.
     */
    public List<LatLonBounds> getMileMarkerBounds() {
        Cursor query = this.database.getReadableDatabase().query("milemarkercorridor", this.database.corridorColumns(new String[]{"_rdata8", "_rdata9", "_rdata10", "_rdata11"}), null, null, null, null, "_id ASC");
        try {
            if (query != null && MapUtils.moveToFirstSafe(query)) {
                List<LatLonBounds> arrayList = new ArrayList<>(query.getCount());
                do {
                    arrayList.add(new LatLonBounds(new LatLon(query.getDouble(0), query.getDouble(1)), new LatLon(query.getDouble(2), query.getDouble(3))));
                } while (query.moveToNext());
                return Collections.unmodifiableList(arrayList);
            }
            return Collections.unmodifiableList(new ArrayList<LatLonBounds>(0));
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Returns the cached route, or builds it from column 0 of the saved route row and caches it.
     * Returns null without caching when there is no row. Malformed JSON is rethrown as
     * RuntimeException.
     */
    public Route getRoute() {
        if (this.currentRoute != null) return this.currentRoute;
        Cursor cursor = this.database.querySavedRoute();
        try {
            if (cursor != null && MapUtils.moveToFirstSafe(cursor)) {
                this.currentRoute = new Route.Builder(new JSONObject(cursor.getString(0))).build();
                return this.currentRoute;
            }
            return null;
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * When no shape index is set and the last point is not the destination, a final segment
     * shorter than 61 m is dropped. Two end points 40 m apart return the list without its last
     * point. The trimmed result is a subList view of the stored list.
     */
    public List<LatLon> getShapePoints() {
        synchronized (this) {
            if (this.shapeIndex != null || this.shapePoints == null) {
                return this.shapePoints;
            }
            int size = this.shapePoints.size();
            if (size > 1 && this.destination != null) {
                LatLon latLon = this.shapePoints.get(size - 1);
                LatLon latLon2 = this.shapePoints.get(size - 2);
                if (!latLon.equals(this.destination.position)) {
                    float[] fArr = new float[1];
                    Location.distanceBetween(latLon2.latitude, latLon2.longitude, latLon.latitude, latLon.longitude, fArr);
                    if (fArr[0] < 61.0f) {
                        return this.shapePoints.subList(0, size - 1);
                    }
                }
            }
            return this.shapePoints;
        }
    }

    /**
     * Same rule as getShapePoints, applied to the alternate polyline with alternateIndex.
     */
    public List<LatLon> getAlternateShapePoints() {
        synchronized (this) {
            if (this.alternateIndex != null || this.alternateShapePoints == null) {
                return this.alternateShapePoints;
            }
            int size = this.alternateShapePoints.size();
            if (size > 1 && this.destination != null) {
                LatLon latLon = this.alternateShapePoints.get(size - 1);
                LatLon latLon2 = this.alternateShapePoints.get(size - 2);
                if (!latLon.equals(this.destination.position)) {
                    float[] fArr = new float[1];
                    Location.distanceBetween(latLon2.latitude, latLon2.longitude, latLon.latitude, latLon.longitude, fArr);
                    if (fArr[0] < 61.0f) {
                        return this.alternateShapePoints.subList(0, size - 1);
                    }
                }
            }
            return this.alternateShapePoints;
        }
    }

    public List<LatLonBounds> getCorridorBounds() {
        Cursor query = this.database.getReadableDatabase().query("routeshapecorridor", this.database.corridorColumns(new String[]{"_rdata8", "_rdata9", "_rdata10", "_rdata11"}), null, null, null, null, "_id ASC");
        try {
            if (query != null && MapUtils.moveToFirstSafe(query)) {
                List<LatLonBounds> arrayList = new ArrayList<>(query.getCount());
                do {
                    arrayList.add(new LatLonBounds(new LatLon(query.getDouble(0), query.getDouble(1)), new LatLon(query.getDouble(2), query.getDouble(3))));
                } while (query.moveToNext());
                return Collections.unmodifiableList(arrayList);
            }
            return Collections.unmodifiableList(new ArrayList<LatLonBounds>(0));
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Names the road leading to a placemark by looking at the placemark before it. Listed maneuver
     * types give that placemark's targetName. Types 12, 500 and 1000 to 1008 repeat the lookup one
     * step further back, ending at index 0. For types 100 and 101 the text before the first slash
     * is returned trimmed, so "Main St / Oak Ave" gives "Main St". Other types and index 0 give
     * null.
     */
    public final CharSequence getInstructionText(Placemark placemark) {
        if (placemark.index < 1) {
            return null;
        }
        Placemark r0 = this.getPlacemark(placemark.index - 1);
        if (r0 == null) {
            return null;
        }
        switch (r0.type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 15:
            case 16:
            case 17:
            case 24:
            case 25:
            case 26:
            case 27:
            case 32:
            case 33:
            case 104:
            case 105:
            case 106:
            case 107:
            case 501:
            case 140000:
            case 140001:
            case 140002:
            case 140003:
            case 140004:
            case 140005:
            case 140006:
            case 140007:
                return r0.targetName;
            case 12:
            case 500:
            case 1000:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1008:
                return this.getInstructionText(r0);
            case 100:
            case 101:
                if (TextUtils.isEmpty(r0.targetName)) {
                    return null;
                }
                // The lazy first group stops at the first slash, so "A/B/C" gives "A". Text
                // without a slash is returned unchanged.
                Matcher matcher = Pattern.compile("^(.+?)(?:/)(.+)$").matcher(r0.targetName);
                if (matcher.matches()) {
                    return matcher.group(1).trim();
                }
                return r0.targetName;
            default:
                return null;
        }
    }

    /**
     * Reads from viewplacemarks, the primary route.
     */
    public Placemark getPlacemark(int placemarkId) {
        return loadPlacemark(placemarkId, false);
    }

    /**
     * Loads one placemark by id, from viewplacemarks_1 when the flag is set and from
     * viewplacemarks otherwise. It returns null when there is no row.
     */
    public final Placemark loadPlacemark(int placemarkId, boolean isViaPlacemark) {
        String[] columns = {
                "_pdata1", "_rdata2", "_rdata3", "_pdata2", "_pdata3", "_pdata4", "_pdata5", "_pdata6",
                "_pdata7", "_pdata8", "_pdata9", "_pdata10", "_pdata11", "_pdata12", "_pdata13", "_pdata14", "_pdata15",
                "_pdata16", "_pdata17", "_pdata18", "_pdata19", "_pdata20", "_pdata21", "_pdata22", "_pdata23",
                "_pdata24", "_pdata25", "_pdata26", "_pdata27", "_pdata28", "_pdata29", "_pdata30", "_pdata31",
                "_pdata32", "_pdata33", "_pdata34", "_pdata35", "_pdata36", "_rdata12", "_rdata13"
        };
        this.database.idArgs[0] = Long.toString((long) placemarkId);
        Cursor query = this.database.getReadableDatabase().query(isViaPlacemark ? "viewplacemarks_1" : "viewplacemarks",
                this.database.placemarkColumns(columns),
                "_id=?",
                this.database.idArgs,
                null,
                null,
                null);

        try {
            if (query != null && MapUtils.moveToFirstSafe(query)) {
                Placemark.Builder b_ = new Placemark.Builder();
                b_.index = placemarkId;
                b_.routeShapeId = query.getInt(0);
                b_.position = new LatLon(query.getDouble(1), query.getDouble(2));
                b_.targetName = query.getString(3);
                b_.exitName = query.isNull(5) ? null : query.getString(5);
                b_.exitOrdinal = query.isNull(6) ? null : query.getInt(6);
                b_.dayMask = query.isNull(7) ? null : query.getString(7);
                b_.monthMask = query.isNull(8) ? null : query.getString(8);
                b_.slope = query.isNull(9) ? null : query.getDouble(9);
                b_.elevation = query.isNull(10) ? null : query.getDouble(10);
                b_.type = query.getInt(11);
                b_.laneInfo = query.getString(12);
                b_.initialHeading = query.getFloat(13);
                b_.finalHeading = query.getFloat(14);
                b_.layoverTime = query.getInt(15);
                b_.distToDest = query.getFloat(16);
                b_.timeToDest = query.getFloat(17);
                int viaPlacemarkId = query.getInt(18);
                b_.distToNext = query.getDouble(19);
                b_.timeToNext = query.getDouble(20);
                b_.nextVia = query.getInt(21);
                b_.distToNextVia = query.getDouble(22);
                b_.timeToNextVia = query.getDouble(23);
                b_.prevVia = query.getInt(24);
                b_.timeZoneId = query.getString(25);
                b_.shieldTypes[0] = query.isNull(26) ? null : query.getInt(26);
                b_.shieldRouteNums[0] = query.isNull(27) ? null : query.getString(27);
                b_.shieldHeadings[0] = query.isNull(28) ? null : query.getString(28);
                b_.shieldAuxes[0] = query.isNull(29) ? null : query.getString(29);
                b_.shieldTypes[1] = query.isNull(30) ? null : query.getInt(30);
                b_.shieldRouteNums[1] = query.isNull(31) ? null : query.getString(31);
                b_.shieldHeadings[1] = query.isNull(32) ? null : query.getString(32);
                b_.shieldAuxes[1] = query.isNull(33) ? null : query.getString(33);
                b_.shieldTypes[2] = query.isNull(34) ? null : query.getInt(34);
                b_.shieldRouteNums[2] = query.isNull(35) ? null : query.getString(35);
                b_.shieldHeadings[2] = query.isNull(36) ? null : query.getString(36);
                b_.shieldAuxes[2] = query.isNull(37) ? null : query.getString(37);
                b_.country = query.isNull(38) ? null : query.getString(38);
                b_.region = query.isNull(39) ? null : query.getString(39);

                // Attaches the route's start place to type 8 and the 130000 and 140000 ranges, and
                // its end place to type 9 and 90000 to 90010. A type-12 placemark gets the via at
                // the stored via index. An index outside the route's via list produces a
                // placeholder TeltaVex at the placemark's position, named by that position's
                // string form.
                switch (b_.type) {
                    case 8:
                    case 130000:
                    case 130001:
                    case 130002:
                    case 130003:
                    case 130004:
                    case 130005:
                    case 130006:
                    case 130007:
                    case 140000:
                    case 140001:
                    case 140002:
                    case 140003:
                    case 140004:
                    case 140005:
                    case 140006:
                    case 140007: {
                        Route r0 = this.getRoute();
                        if (r0 != null) {
                            b_.teltaVex = r0.startPlace;
                        }
                        break;
                    }
                    case 12:
                        if (viaPlacemarkId != -1) {
                            Route route = this.getRoute();
                            if (route != null && route.hasViaPlaces()) {
                                try {
                                    b_.teltaVex = (TeltaVex) route.getViaPlaces().get(viaPlacemarkId);
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                    TeltaVex.Builder bVar = new TeltaVex.Builder();
                                    bVar.name = (bVar.position = b_.position).toString();
                                    b_.teltaVex = bVar.build();
                                }
                            }
                        }
                        break;
                    case 9:
                    case 90000:
                    case 90001:
                    case 90002:
                    case 90003:
                    case 90004:
                    case 90005:
                    case 90006:
                    case 90007:
                    case 90008:
                    case 90009:
                    case 90010: {
                        Route r1 = this.getRoute();
                        if (r1 != null) {
                            b_.teltaVex = r1.endPlace;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return b_.build();
            }
        } finally {
            if (query != null) {
                query.close();
            }
        }

        return null;
    }

    /**
     * Same field mapping as loadPlacemark, shifted one column because column 0 holds the _id used
     * as index. Rows come in _id order. The route is loaded once before the loop, so placemarks of
     * start, end or via type get no place when no route is saved.
     */
    public List<Placemark> getAllPlacemarks() {
        List<Placemark> list;
        SQLiteDatabase db = this.database.getReadableDatabase();
        String[] columns = {
                "_id", "_pdata1", "_rdata2", "_rdata3", "_pdata2", "_pdata3", "_pdata4", "_pdata5", "_pdata6",
                "_pdata7", "_pdata8", "_pdata9", "_pdata10", "_pdata11", "_pdata12", "_pdata13", "_pdata14", "_pdata15",
                "_pdata16", "_pdata17", "_pdata18", "_pdata19", "_pdata20", "_pdata21", "_pdata22", "_pdata23",
                "_pdata24", "_pdata25", "_pdata26", "_pdata27", "_pdata28", "_pdata29", "_pdata30", "_pdata31",
                "_pdata32", "_pdata33", "_pdata34", "_pdata35", "_pdata36", "_rdata12", "_rdata13"
        };
        Cursor query = db.query("viewplacemarks", this.database.placemarkColumns(columns), null, null, null, null, "_id ASC");
        try {
            if (query != null && MapUtils.moveToFirstSafe(query)) {
                Route r1 = this.getRoute();
                List<TeltaVex> viaPlaces = r1 != null && r1.hasViaPlaces() ? r1.getViaPlaces() : null;
                list = new ArrayList<>(query.getCount());
                do {
                    Placemark.Builder b_ = new Placemark.Builder();
                    b_.index = query.getInt(0);
                    b_.routeShapeId = query.getInt(1);
                    b_.position = new LatLon(query.getDouble(2), query.getDouble(3));
                    b_.targetName = query.getString(4);
                    b_.exitName = query.isNull(6) ? null : query.getString(6);
                    b_.exitOrdinal = query.isNull(7) ? null : query.getInt(7);
                    b_.dayMask = query.isNull(8) ? null : query.getString(8);
                    b_.monthMask = query.isNull(9) ? null : query.getString(9);
                    b_.slope = query.isNull(10) ? null : query.getDouble(10);
                    b_.elevation = query.isNull(11) ? null : query.getDouble(11);
                    b_.type = query.getInt(12);
                    b_.laneInfo = query.getString(13);
                    b_.initialHeading = query.getFloat(14);
                    b_.finalHeading = query.getFloat(15);
                    b_.layoverTime = query.getInt(16);
                    b_.distToDest = query.getFloat(17);
                    b_.timeToDest = query.getFloat(18);
                    int viaPlacemarkId = query.getInt(19);
                    b_.distToNext = query.getDouble(20);
                    b_.timeToNext = query.getDouble(21);
                    b_.nextVia = query.getInt(22);
                    b_.distToNextVia = query.getDouble(23);
                    b_.timeToNextVia = query.getDouble(24);
                    b_.prevVia = query.getInt(25);
                    b_.timeZoneId = query.getString(26);
                    b_.shieldTypes[0] = query.isNull(27) ? null : query.getInt(27);
                    b_.shieldRouteNums[0] = query.isNull(28) ? null : query.getString(28);
                    b_.shieldHeadings[0] = query.isNull(29) ? null : query.getString(29);
                    b_.shieldAuxes[0] = query.isNull(30) ? null : query.getString(30);
                    b_.shieldTypes[1] = query.isNull(31) ? null : query.getInt(31);
                    b_.shieldRouteNums[1] = query.isNull(32) ? null : query.getString(32);
                    b_.shieldHeadings[1] = query.isNull(33) ? null : query.getString(33);
                    b_.shieldAuxes[1] = query.isNull(34) ? null : query.getString(34);
                    b_.shieldTypes[2] = query.isNull(35) ? null : query.getInt(35);
                    b_.shieldRouteNums[2] = query.isNull(36) ? null : query.getString(36);
                    b_.shieldHeadings[2] = query.isNull(37) ? null : query.getString(37);
                    b_.shieldAuxes[2] = query.isNull(38) ? null : query.getString(38);
                    b_.country = query.isNull(39) ? null : query.getString(39);
                    b_.region = query.isNull(40) ? null : query.getString(40);

                    switch (b_.type) {
                        case 8:
                        case 130000:
                        case 130001:
                        case 130002:
                        case 130003:
                        case 130004:
                        case 130005:
                        case 130006:
                        case 130007:
                        case 140000:
                        case 140001:
                        case 140002:
                        case 140003:
                        case 140004:
                        case 140005:
                        case 140006:
                        case 140007:
                            if (r1 != null) {
                                b_.teltaVex = r1.startPlace;
                            }
                            break;
                        case 12:
                            if (viaPlacemarkId != -1 && viaPlaces != null) {
                                try {
                                    b_.teltaVex = (TeltaVex) r1.getViaPlaces().get(viaPlacemarkId);
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                    TeltaVex.Builder bVar = new TeltaVex.Builder();
                                    bVar.name = (bVar.position = b_.position).toString();
                                    b_.teltaVex = bVar.build();
                                }
                            }
                            break;
                        case 9:
                        case 90000:
                        case 90001:
                        case 90002:
                        case 90003:
                        case 90004:
                        case 90005:
                        case 90006:
                        case 90007:
                        case 90008:
                        case 90009:
                        case 90010:
                            if (r1 != null) {
                                b_.teltaVex = r1.endPlace;
                            }
                            break;
                        default:
                    }
                    list.add(b_.build());
                } while (query.moveToNext());
                return Collections.unmodifiableList(list);
            }
            list = new ArrayList<>(0);
            return Collections.unmodifiableList(list);
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * The digest is taken over the device's ANDROID_ID followed by the serial. BigInteger drops
     * leading zero digits, so the hex text is left-padded to 32 characters: a digest starting with
     * byte 0x0a gives 31 digits and one "0" is prepended. If MD5 is unavailable, both slots are
     * reset to empty strings.
     */
    public final synchronized void updateHashedSerial(String str) {
        if (!this.hashedSerial[0].equals(str)) {
            try {
                MessageDigest instance = MessageDigest.getInstance("MD5");
                String string = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
                String str2 = string + str;
                instance.update(str2.getBytes(), 0, str2.length());
                BigInteger bigInteger = new BigInteger(1, instance.digest());
                this.hashedSerial[0] = str;
                this.hashedSerial[1] = bigInteger.toString(16);
                while (this.hashedSerial[1].length() < 32) {
                    this.hashedSerial[1] = "0" + this.hashedSerial[1];
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                this.hashedSerial[0] = "";
                this.hashedSerial[1] = "";
            }
        }
    }

    /**
     * Primary route polyline in the order queryRouteShapes returns its rows.
     */
    public List<LatLon> getRouteShapes() {
        Cursor query = this.database.queryRouteShapes(new String[]{"_rdata2", "_rdata3"});
        try {
            if (query != null && MapUtils.moveToFirstSafe(query)) {
                List<LatLon> arrayList = new ArrayList<>(query.getCount());
                do {
                    arrayList.add(new LatLon(query.getDouble(0), query.getDouble(1)));
                } while (query.moveToNext());
                return Collections.unmodifiableList(arrayList);
            }
            return Collections.unmodifiableList(new ArrayList<LatLon>(0));
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Alternate route polyline from routeshapes_1, ordered by _id.
     */
    public List<LatLon> getAlternateRouteShapes() {
        Cursor query = this.database.getReadableDatabase().query("routeshapes_1", this.database.shapeColumns(new String[]{"_rdata2", "_rdata3"}, false), null, null, null, null, "_id ASC");
        try {
            if (query != null && MapUtils.moveToFirstSafe(query)) {
                List<LatLon> arrayList = new ArrayList<>(query.getCount());
                do {
                    arrayList.add(new LatLon(query.getDouble(0), query.getDouble(1)));
                } while (query.moveToNext());
                return Collections.unmodifiableList(arrayList);
            }
            return Collections.unmodifiableList(new ArrayList<LatLon>(0));
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Finds the closest stored segment to a point, using the same search box, candidate fallback
     * and forward window as locateOnRoute, but without the heading test or the via limit, and
     * without changing any state. Returns {distance in metres, latitude, longitude, side} or null.
     * Side is the bearing from the snapped point to the query point relative to the segment's
     * bearing: a point east of a northbound segment gives about 90, and one to its west about 270.
     */
    public double[] findNearestPoint(double d, double d2) {
        if (this.getRoute() == null) {
            return null;
        }
        double[] dArr3 = new double[2];
        double[] dArr4 = new double[2];
        GeoMath.destinationPoint(d, d2, 45.0f, 2000.0f, null, dArr3);
        GeoMath.destinationPoint(d, d2, 225.0f, 2000.0f, null, dArr4);

        List<RouteShape> findShapesInBounds = this.findShapesInBounds(new LatLonBounds(new LatLon(dArr4[0], dArr4[1]), new LatLon(dArr3[0], dArr3[1])));
        int size = findShapesInBounds.size();
        if (size < 1) {
            findShapesInBounds = this.cachedCandidates;
            if (findShapesInBounds == null) {
                return null;
            }
            size = findShapesInBounds.size();
        }

        double[] dArr5 = new double[3];
        float[] fArr = new float[1];
        float[] fArr2 = new float[2];
        int i = this.lastRouteShapeId - 1;
        RouteShape routeShape = findShapesInBounds.get(0);
        List<Placemark> allPlacemarks = this.getAllPlacemarks();
        int size2 = allPlacemarks.size();
        if (size2 == 0) {
            return null;
        }
        int i2 = allPlacemarks.get(size2 - 1).routeShapeId;
        double d3 = Double.MAX_VALUE;
        double[] dArr2 = null;
        for (int i3 = 1; i3 < size; i3++) {
            RouteShape routeShape2 = findShapesInBounds.get(i3);
            if (routeShape2.id > i2) {
                break;
            }
            if (routeShape2.id >= i && routeShape.id + 1 == routeShape2.id) {
                GeoMath.nearestPointOnSegment(d2, d, routeShape.position.longitude, routeShape.position.latitude, routeShape2.position.longitude, routeShape2.position.latitude, dArr5);
                if (dArr5[0] < d3) {
                    Location.distanceBetween(d, d2, dArr5[2], dArr5[1], fArr);
                    if (dArr2 == null) {
                        dArr2 = new double[4];
                    }
                    dArr2[0] = fArr[0];
                    dArr2[1] = dArr5[2];
                    dArr2[2] = dArr5[1];
                    Location.distanceBetween(routeShape.position.latitude, routeShape.position.longitude, routeShape2.position.latitude, routeShape2.position.longitude, fArr2);
                    float segmentBearing = fArr2[1];
                    LatLon snapped = new LatLon(dArr5[2], dArr5[1]);
                    LatLon target = new LatLon(d, d2);
                    float[] fArr3 = new float[2];
                    Location.distanceBetween(snapped.latitude, snapped.longitude, target.latitude, target.longitude, fArr3);
                    dArr2[3] = GeoMath.normalizeBearing(fArr3[1] - segmentBearing);
                    d3 = dArr5[0];
                }
            }
            routeShape = routeShape2;
        }
        return dArr2;
    }

    /**
     * Asks the server for a preview route without storing it. On status 0 it parses the reply and
     * writes the first stop's distToDest into distances[0], and its timeToDest into distances[1]
     * when the array has room. Returns 1 for an empty array, 4 when the request fails, and 5 or 6
     * on read or parse errors. It returns -2 when the file cannot be opened or the status is
     * missing or not a number. Status 2 stores the session token and returns 3. Negative statuses
     * other than -3 and -4 become 2, and any other status is returned as it is.
     */
    public int requestRoutePreview(String serial, Route route, Vehicle vehicle, boolean useAltDomain, double[] distances) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Don't run this on the UI thread!");
        }

        synchronized (this) {
            this.sessionToken = null;
        }

        if (distances.length == 0) {
            return 1;
        }

        UrlFetcher urlHelper = new UrlFetcher();
        // useAltDomain sends the request to one endpoint. Otherwise four endpoints are added to
        // UrlFetcher in a fixed order.
        if (useAltDomain) {
            urlHelper.addUrl(String.format("https://%s/truckroutes2/request2.php", "fallback.example"));
        } else {
            urlHelper.addUrl(String.format("https://%s/truckroutes2/request2.php", "primary.example"));
            urlHelper.addUrl(String.format("https://%s/truckroutes2/request2.php", "secondary.example"));
            urlHelper.addUrl(String.format("https://%s/truckroutes2/request2.php", "backup.example"));
            urlHelper.addUrl(String.format("https://%s/truckroutes2/request2.php", "fallback.example"));
        }

        urlHelper.post = true;
        urlHelper.connectTimeout = 5000;
        urlHelper.readTimeout = 120000;
        urlHelper.maxRetries = 10;
        urlHelper.doInput = true;
        IntentFactory.addParam("serial", getHashedSerial(serial), urlHelper.params.pairs);
        IntentFactory.addParam("platform", "android", urlHelper.params.pairs);
        IntentFactory.addParam("startLatitude", Long.toString(GeoMath.toMicroDegrees(route.startPlace.position.latitude)), urlHelper.params.pairs);
        IntentFactory.addParam("startLongitude", Long.toString(GeoMath.toMicroDegrees(route.startPlace.position.longitude)), urlHelper.params.pairs);
        // When the end place has a routing position, that position is routed to and the displayed
        // position goes along as "rooftop". Coordinates are sent as GeoMath.toMicroDegrees
        // integers.
        if (route.endPlace.routingPosition != null) {
            IntentFactory.addParam("endLatitude", Long.toString(GeoMath.toMicroDegrees(route.endPlace.routingPosition.latitude)), urlHelper.params.pairs);
            urlHelper.params.pairs.add(new UrlFetcher.NameValuePair("endLongitude", Long.toString(GeoMath.toMicroDegrees(route.endPlace.routingPosition.longitude))));
            IntentFactory.addParam("rooftop", GeoMath.toMicroDegrees(route.endPlace.position.latitude) + "," + GeoMath.toMicroDegrees(route.endPlace.position.longitude), urlHelper.params.pairs);
        } else {
            IntentFactory.addParam("endLatitude", Long.toString(GeoMath.toMicroDegrees(route.endPlace.position.latitude)), urlHelper.params.pairs);
            IntentFactory.addParam("endLongitude", Long.toString(GeoMath.toMicroDegrees(route.endPlace.position.longitude)), urlHelper.params.pairs);
        }
        if (route.hasViaPlaces()) {
            StringBuilder sb = new StringBuilder();
            for (TeltaVex teltaVex : route.getViaPlaces()) {
                if (teltaVex != null) {
                    if (sb.length() > 0) {
                        sb.append("|");
                    }
                    if (teltaVex.routingPosition != null) {
                        sb.append(GeoMath.toMicroDegrees(teltaVex.routingPosition.latitude));
                        sb.append(",");
                        sb.append(GeoMath.toMicroDegrees(teltaVex.routingPosition.longitude));
                    } else {
                        sb.append(GeoMath.toMicroDegrees(teltaVex.position.latitude));
                        sb.append(",");
                        sb.append(GeoMath.toMicroDegrees(teltaVex.position.longitude));
                    }
                }
            }
            if (sb.length() > 0) {
                IntentFactory.addParam("via", sb.toString(), urlHelper.params.pairs);
            }
        }
        // The avoid list joins the route's avoid places with favorites flagged avoid, as
        // "lat,lon|lat,lon". pavoid carries only the favorites.
        StringBuilder sb2 = new StringBuilder();
        if (route.hasAvoidPlaces()) {
            for (TeltaVex teltaVex2 : route.getAvoidPlaces()) {
                if (teltaVex2 != null) {
                    if (sb2.length() > 0) {
                        sb2.append("|");
                    }
                    sb2.append(GeoMath.toMicroDegrees(teltaVex2.position.latitude));
                    sb2.append(",");
                    sb2.append(GeoMath.toMicroDegrees(teltaVex2.position.longitude));
                }
            }
        }
        StringBuilder sb3 = new StringBuilder();
        Cursor query = this.context.getContentResolver().query(TeltaVexContract.TeltaVexColumns.FAVORITES_URI, null, null, null, null);
        if (query != null) {
            try {
                if (MapUtils.moveToFirstSafe(query)) {
                    do {
                        TeltaVex.Builder bVar2 = new TeltaVex.Builder(query);
                        TeltaVex teltaVex3 = bVar2.build();
                        Favorite fromCursor = Favorite.fromCursor(query);
                        if (fromCursor != null && fromCursor.avoid) {
                            if (sb2.length() > 0) {
                                sb2.append("|");
                            }
                            sb2.append(GeoMath.toMicroDegrees(teltaVex3.position.latitude));
                            sb2.append(",");
                            sb2.append(GeoMath.toMicroDegrees(teltaVex3.position.longitude));
                            if (sb3.length() > 0) {
                                sb3.append("|");
                            }
                            sb3.append(GeoMath.toMicroDegrees(teltaVex3.position.latitude));
                            sb3.append(",");
                            sb3.append(GeoMath.toMicroDegrees(teltaVex3.position.longitude));
                        }
                    } while (query.moveToNext());
                }
            } finally {
                query.close();
            }
        }
        if (sb2.length() > 0) {
            IntentFactory.addParam("avoid", sb2.toString(), urlHelper.params.pairs);
        }
        if (sb3.length() > 0) {
            IntentFactory.addParam("pavoid", sb3.toString(), urlHelper.params.pairs);
        }
        IntentFactory.addParam("drivingOptions", Integer.toString(route.routeType), urlHelper.params.pairs);
        // avoidTollRoad is 0 when tolls are not minimized, 1 when minimized, and 2 when minimized
        // and avoided.
        String opt2;
        if (route.minimizeTolls) {
            opt2 = route.avoidTolls ? "2" : "1";
        } else {
            opt2 = "0";
        }
        IntentFactory.addParam("avoidTollRoad", opt2, urlHelper.params.pairs);
        if (route.avoidTunnels) {
            IntentFactory.addParam("restrictTunnels", "1", urlHelper.params.pairs);
        }
        // Vehicle dimensions are sent only for the listed route types. Unit system 2 sends
        // centimetres and the weight unconverted, and unit system 1 sends inches and pounds. A
        // trailer count of 3 falls through, so both extra weights are sent. Any other unit system
        // sends no dimensions, but axles, trailers, fifth wheel and hazmat are still sent.
        switch (route.routeType) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 22:
            case 23:
                if (vehicle.getUnitSystem() == 2) {
                    IntentFactory.addParam("vehicleHeight", Long.toString(GeoMath.round(GeoMath.toCentimeters(vehicle.height))), urlHelper.params.pairs);
                    IntentFactory.addParam("vehicleLength", Long.toString(GeoMath.round(GeoMath.toCentimeters(vehicle.length))), urlHelper.params.pairs);
                    IntentFactory.addParam("vehicleWidth", Long.toString(GeoMath.round(GeoMath.toCentimeters(vehicle.width))), urlHelper.params.pairs);
                    IntentFactory.addParam("vehicleWeight", Long.toString(GeoMath.round(vehicle.grossWeight)), urlHelper.params.pairs);
                    switch (vehicle.trailerCount) {
                        case 3:
                            IntentFactory.addParam("vehicleWeight3", Long.toString(GeoMath.round(vehicle.grossWeight3)), urlHelper.params.pairs);
                        case 2:
                            IntentFactory.addParam("vehicleWeight2", Long.toString(GeoMath.round(vehicle.grossWeight2)), urlHelper.params.pairs);
                            break;
                    }
                } else if (vehicle.getUnitSystem() == 1) {
                    IntentFactory.addParam("vehicleHeight", Long.toString(GeoMath.round(GeoMath.toInches(vehicle.height))), urlHelper.params.pairs);
                    IntentFactory.addParam("vehicleLength", Long.toString(GeoMath.round(GeoMath.toInches(vehicle.length))), urlHelper.params.pairs);
                    IntentFactory.addParam("vehicleWidth", Long.toString(GeoMath.round(GeoMath.toInches(vehicle.width))), urlHelper.params.pairs);
                    IntentFactory.addParam("vehicleWeight", Long.toString(GeoMath.round(GeoMath.toPounds(vehicle.grossWeight))), urlHelper.params.pairs);
                    switch (vehicle.trailerCount) {
                        case 3:
                            IntentFactory.addParam("vehicleWeight3", Long.toString(GeoMath.round(GeoMath.toPounds(vehicle.grossWeight3))), urlHelper.params.pairs);
                        case 2:
                            IntentFactory.addParam("vehicleWeight2", Long.toString(GeoMath.round(GeoMath.toPounds(vehicle.grossWeight2))), urlHelper.params.pairs);
                            break;
                    }
                }
                IntentFactory.addParam("vehicleAxles", Integer.toString(vehicle.axleCount), urlHelper.params.pairs);
                IntentFactory.addParam("vehicleTrailers", Integer.toString(vehicle.trailerCount), urlHelper.params.pairs);
                IntentFactory.addParam("vehicle5thWheel", vehicle.have5thWheel ? "1" : "0", urlHelper.params.pairs);
                IntentFactory.addParam("hazmat", Integer.toString(vehicle.hazMatClass), urlHelper.params.pairs);
                break;
        }   //vehicle info
        // A negative maxSpeed is km/h and is sent as rounded mph: -100 gives 62. A positive value
        // is sent as it is.
        if (route.maxSpeed != 0) {
            if (route.maxSpeed < 0) {
                IntentFactory.addParam("ctrlspeed", Long.toString(GeoMath.round(((double) Math.abs(route.maxSpeed)) * 0.621371d)), urlHelper.params.pairs);
            } else {
                IntentFactory.addParam("ctrlspeed", Long.toString(GeoMath.round(route.maxSpeed)), urlHelper.params.pairs);
            }
        }
        IntentFactory.addParam("format", "kmz", urlHelper.params.pairs);

        IntentFactory.addParam("requesttype", "p", urlHelper.params.pairs);
        String str3 = this.context.getPackageName();
        try {
            urlHelper.params.pairs.add(new UrlFetcher.NameValuePair("client", this.context.getPackageManager().getPackageInfo(str3, 0).versionName + ":bus"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            IntentFactory.addParam("client", "S", urlHelper.params.pairs);
        }
        IntentFactory.addParam("os", IntentFactory.newBuilder("A").append(Build.VERSION.SDK_INT).append("|").append(Build.MANUFACTURER).append("|").append(Build.MODEL).toString(), urlHelper.params.pairs);

        if (route.simplifiedInstructions) {
            IntentFactory.addParam("routeLess", "1", urlHelper.params.pairs);
        }
        if (route.dropAvoidPoints) {
            IntentFactory.addParam("dropAvoid", "1", urlHelper.params.pairs);
        }

        FileOutputStream openFileOutput;
        try {
            openFileOutput = this.context.openFileOutput("ttroutepreview.xml", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e8) {
            e8.printStackTrace();
            return -2;
        }
        try {
            String[] response = new String[1];
            // The reader callback is given the response array and the output file. The first
            // element of the array is read back below as the status text.
            urlHelper.reader = new ReadResultCapture(this, response, openFileOutput);
            if (!urlHelper.execute()) {
                return 4;
            }
            if (response[0] != null) {
                try {
                    String[] split = response[0].split(",", 2);
                    int i = Integer.parseInt(split[0]);
                    if (i == 0) {
                        this.releaseParser();
                        try {
                            // The preview file is parsed and deleted right away. The parser is
                            // released after the first stop is read, so xmlHandler is null when
                            // this method returns.
                            File fileStreamPath = this.context.getFileStreamPath("ttroutepreview.xml");
                            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(fileStreamPath), 131072);
                            try {
                                this.releaseParser();
                                this.xmlHandler = new RouteKmlHandler();
                                RouteKmlHandler.newParser().parse(inputStream, this.xmlHandler);
                            } catch (SAXException | ParserConfigurationException e3) {
                                e3.printStackTrace();
                                this.releaseParser();
                                return 6;
                            } finally {
                                try {
                                    inputStream.close();
                                } catch (IOException e4) {
                                    e4.printStackTrace();
                                }
                                fileStreamPath.delete();
                            }
                        } catch (IOException e5) {
                            e5.printStackTrace();
                            this.releaseParser();
                            return 5;
                        }
                        List unmodifiableList = Collections.unmodifiableList(this.xmlHandler.routes.get(0).stops);
                        Placemark placemark = null;
                        if (unmodifiableList.size() > 0) {
                            placemark = (Placemark) unmodifiableList.get(0);
                        }
                        if (distances.length > 1) {
                            distances[1] = placemark == null ? 0.0d : placemark.timeToDest;
                        }
                        distances[0] = placemark != null ? placemark.distToDest : 0.0d;
                        this.releaseParser();
                        return i;
                    } else if (i < 0) {
                        if (i != -3 && i != -4) {
                            return 2;
                        }
                        return i;
                    } else if (i == 2) {
                        synchronized (this) {
                            this.sessionToken = split[1];
                        }
                        return 3;
                    } else {
                        return i;
                    }
                } catch (NumberFormatException e6) {
                    e6.printStackTrace();
                }
            }
            return -2;
        } finally {
            try {
                openFileOutput.flush();
                openFileOutput.close();
            } catch (IOException e7) {
                e7.printStackTrace();
            }
        }
    }

    /**
     * Requests a full route and leaves the reply in ttroute.xml for loadSavedRoute. On status 0 it
     * saves the route and vehicle JSON through saveRouteRequest, and then vehicle must be
     * non-null. Return codes match requestRoutePreview, except that status 0 returns 0 without
     * parsing. listener, when given, is told before the request runs, on this worker thread, and
     * is also passed to the RouteEventBroadcaster set on the fetcher.
     */
    public int requestRoute(String serial, Route originalRoute, Vehicle vehicle, Float speed, Float bearing, Integer requestType, Boolean optimizeVia, boolean preview, RouteListener listener) {
        Route route = originalRoute;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Don't run this on the UI thread!");
        }

        synchronized (this) {
            this.sessionToken = null;
        }

        UrlFetcher urlHelper = new UrlFetcher();
        // preview sends the request to a single endpoint. Otherwise four endpoints are added in
        // order, with up to 20 retries.
        if (preview) {
            urlHelper.addUrl(String.format("https://%s/truckroutes2/request.php", "fallback.example"));
        } else {
            urlHelper.addUrl(String.format("https://%s/truckroutes2/request2.php", "primary.example"));
            urlHelper.addUrl(String.format("https://%s/truckroutes2/request2.php", "secondary.example"));
            urlHelper.addUrl(String.format("https://%s/truckroutes2/request2.php", "backup.example"));
            urlHelper.addUrl(String.format("https://%s/truckroutes2/request2.php", "fallback.example"));
        }

        urlHelper.post = true;
        urlHelper.connectTimeout = 5000;
        urlHelper.readTimeout = 120000;
        urlHelper.maxRetries = 20;
        urlHelper.doInput = true;

        if (originalRoute.showAlternate) {
            IntentFactory.addParam("routes", "2", urlHelper.params.pairs);
        }

        IntentFactory.addParam("serial", getHashedSerial(serial), urlHelper.params.pairs);
        IntentFactory.addParam("platform", "android", urlHelper.params.pairs);
        IntentFactory.addParam("startLatitude", Long.toString(GeoMath.toMicroDegrees(originalRoute.startPlace.position.latitude)), urlHelper.params.pairs);
        IntentFactory.addParam("startLongitude", Long.toString(GeoMath.toMicroDegrees(originalRoute.startPlace.position.longitude)), urlHelper.params.pairs);
        LatLon endLatLon;

        if ((endLatLon = originalRoute.endPlace.routingPosition) != null) {
            IntentFactory.addParam("endLatitude", Long.toString(GeoMath.toMicroDegrees(endLatLon.latitude)), urlHelper.params.pairs);
            urlHelper.params.pairs.add(new UrlFetcher.NameValuePair("endLongitude", Long.toString(GeoMath.toMicroDegrees(originalRoute.endPlace.routingPosition.longitude))));
            IntentFactory.addParam("rooftop", GeoMath.toMicroDegrees(originalRoute.endPlace.position.latitude) + "," + GeoMath.toMicroDegrees(originalRoute.endPlace.position.longitude), urlHelper.params.pairs);

        } else {
            IntentFactory.addParam("endLatitude", Long.toString(GeoMath.toMicroDegrees(originalRoute.endPlace.position.latitude)), urlHelper.params.pairs);
            IntentFactory.addParam("endLongitude", Long.toString(GeoMath.toMicroDegrees(originalRoute.endPlace.position.longitude)), urlHelper.params.pairs);
        }

        if (originalRoute.hasViaPlaces()) {
            // vias already passed are left out of re-routes
            if (requestType != null && (requestType == 1 || requestType == 2)
                    && passedViaIds.size() > 0 && !Boolean.FALSE.equals(optimizeVia)) {
                // Re-route requests of type 1 or 2 drop every via already marked passed, unless
                // optimizeVia is FALSE. The trimmed route is also the one saved on success.
                Route.Builder b_ = new Route.Builder(originalRoute);
                for (Integer i : this.passedViaIds) {
                    Placemark viaPlace = getPlacemark(i);
                    if (viaPlace != null && viaPlace.type == 12 && viaPlace.teltaVex != null) {
                        b_.removeViaPlace(viaPlace.teltaVex);
                    }
                }
                route = b_.build();
            }

            StringBuilder sb = new StringBuilder();

            for (TeltaVex viaPlace : route.getViaPlaces()) {
                if (viaPlace != null) {
                    if (sb.length() > 0) {
                        sb.append("|");
                    }
                    if (viaPlace.routingPosition != null) {
                        sb.append(GeoMath.toMicroDegrees(viaPlace.routingPosition.latitude));
                        sb.append(",");
                        sb.append(GeoMath.toMicroDegrees(viaPlace.routingPosition.longitude));
                    } else {
                        sb.append(GeoMath.toMicroDegrees(viaPlace.position.latitude));
                        sb.append(",");
                        sb.append(GeoMath.toMicroDegrees(viaPlace.position.longitude));
                    }
                }
            }

            if (sb.length() > 0) {
                IntentFactory.addParam("via", sb.toString(), urlHelper.params.pairs);
            }
        }

        // sb_avoid_rad runs parallel to sb_avoid_loc, one radius per point: "-1" for route avoid
        // places, and for favorites their radius with one decimal, or "-1". A route avoid plus a
        // favorite with radius 2.5 gives avoid_rad "-1|2.5".
        StringBuilder sb_avoid_loc = new StringBuilder();
        StringBuilder sb_avoid_rad = new StringBuilder();

        if (route.hasAvoidPlaces()) {

            for (TeltaVex avoidPlace : route.getAvoidPlaces()) {
                if (avoidPlace != null) {
                    if (sb_avoid_loc.length() > 0) {
                        sb_avoid_loc.append("|");
                    }
                    sb_avoid_loc.append(GeoMath.toMicroDegrees(avoidPlace.position.latitude));
                    sb_avoid_loc.append(",");
                    sb_avoid_loc.append(GeoMath.toMicroDegrees(avoidPlace.position.longitude));
                    if (sb_avoid_rad.length() > 0) {
                        sb_avoid_rad.append("|");
                    }
                    sb_avoid_rad.append("-1");
                }
            }
        }

        StringBuilder sb_avoid_fav = new StringBuilder();
        Cursor query = context.getContentResolver().query(TeltaVexContract.TeltaVexColumns.FAVORITES_URI, null, null, null, null);
        if (query != null) {
            try {
                if (MapUtils.moveToFirstSafe(query)) {
                    do {
                        TeltaVex.Builder b_ = new TeltaVex.Builder(query);
                        TeltaVex favoritePlace = b_.build();
                        Favorite favorite = Favorite.fromCursor(query);
                        if (favorite != null && favorite.avoid) {
                            if (sb_avoid_loc.length() > 0) {
                                sb_avoid_loc.append("|");
                            }
                            sb_avoid_loc.append(GeoMath.toMicroDegrees(favoritePlace.position.latitude));
                            sb_avoid_loc.append(",");
                            sb_avoid_loc.append(GeoMath.toMicroDegrees(favoritePlace.position.longitude));

                            if (sb_avoid_fav.length() > 0) {
                                sb_avoid_fav.append("|");
                            }
                            sb_avoid_fav.append(GeoMath.toMicroDegrees(favoritePlace.position.latitude));
                            sb_avoid_fav.append(",");
                            sb_avoid_fav.append(GeoMath.toMicroDegrees(favoritePlace.position.longitude));

                            if (sb_avoid_rad.length() > 0) {
                                sb_avoid_rad.append("|");
                            }
                            double avoidRadius = favorite.avoidRadius;
                            sb_avoid_rad.append(avoidRadius == -1.0 ? "-1" : String.format(Locale.US, "%.1f", avoidRadius));
                        }
                    } while (query.moveToNext());
                }
            } finally {
                query.close();
            }
        }
        if (sb_avoid_loc.length() > 0) {
            urlHelper.params.pairs.add(new UrlFetcher.NameValuePair("avoid", sb_avoid_loc.toString()));
            IntentFactory.addParam("avoid_rad", sb_avoid_rad.toString(), urlHelper.params.pairs);
        }
        if (sb_avoid_fav.length() > 0) {
            IntentFactory.addParam("pavoid", sb_avoid_fav.toString(), urlHelper.params.pairs);
        }
        IntentFactory.addParam("drivingOptions", Integer.toString(route.routeType), urlHelper.params.pairs);
        String opt2;
        if (route.minimizeTolls) {
            opt2 = route.avoidTolls ? "2" : "1";
        } else {
            opt2 = "0";
        }
        IntentFactory.addParam("avoidTollRoad", opt2, urlHelper.params.pairs);
        if (route.avoidTunnels) {
            IntentFactory.addParam("restrictTunnels", "1", urlHelper.params.pairs);
        }
        switch (route.routeType) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 22:
            case 23:
                if (vehicle.getUnitSystem() == 2) {
                    IntentFactory.addParam("vehicleHeight", Long.toString(GeoMath.round(GeoMath.toCentimeters(vehicle.height))), urlHelper.params.pairs);
                    IntentFactory.addParam("vehicleLength", Long.toString(GeoMath.round(GeoMath.toCentimeters(vehicle.length))), urlHelper.params.pairs);
                    IntentFactory.addParam("vehicleWidth", Long.toString(GeoMath.round(GeoMath.toCentimeters(vehicle.width))), urlHelper.params.pairs);
                    IntentFactory.addParam("vehicleWeight", Long.toString(GeoMath.round(vehicle.grossWeight)), urlHelper.params.pairs);
                    switch (vehicle.trailerCount) {
                        case 3:
                            IntentFactory.addParam("vehicleWeight3", Long.toString(GeoMath.round(vehicle.grossWeight3)), urlHelper.params.pairs);
                        case 2:
                            IntentFactory.addParam("vehicleWeight2", Long.toString(GeoMath.round(vehicle.grossWeight2)), urlHelper.params.pairs);
                            break;
                    }
                } else if (vehicle.getUnitSystem() == 1) {
                    IntentFactory.addParam("vehicleHeight", Long.toString(GeoMath.round(GeoMath.toInches(vehicle.height))), urlHelper.params.pairs);
                    IntentFactory.addParam("vehicleLength", Long.toString(GeoMath.round(GeoMath.toInches(vehicle.length))), urlHelper.params.pairs);
                    IntentFactory.addParam("vehicleWidth", Long.toString(GeoMath.round(GeoMath.toInches(vehicle.width))), urlHelper.params.pairs);
                    IntentFactory.addParam("vehicleWeight", Long.toString(GeoMath.round(GeoMath.toPounds(vehicle.grossWeight))), urlHelper.params.pairs);
                    switch (vehicle.trailerCount) {
                        case 3:
                            IntentFactory.addParam("vehicleWeight3", Long.toString(GeoMath.round(GeoMath.toPounds(vehicle.grossWeight3))), urlHelper.params.pairs);
                        case 2:
                            IntentFactory.addParam("vehicleWeight2", Long.toString(GeoMath.round(GeoMath.toPounds(vehicle.grossWeight2))), urlHelper.params.pairs);
                            break;
                    }
                }
                IntentFactory.addParam("vehicleAxles", Integer.toString(vehicle.axleCount), urlHelper.params.pairs);
                IntentFactory.addParam("vehicleTrailers", Integer.toString(vehicle.trailerCount), urlHelper.params.pairs);
                IntentFactory.addParam("vehicle5thWheel", vehicle.have5thWheel ? "1" : "0", urlHelper.params.pairs);
                IntentFactory.addParam("hazmat", Integer.toString(vehicle.hazMatClass), urlHelper.params.pairs);
                break;
        }   //vehicle info
        // Speed is converted with the factor 2.23694 and rounded, so 25 gives 56. Bearing is
        // normalized and rounded to a whole number.
        if (speed != null) {
            IntentFactory.addParam("speed", Long.toString(GeoMath.round(((double) speed) * 2.23694d)), urlHelper.params.pairs);
        }
        if (bearing != null) {
            IntentFactory.addParam("bearing", Integer.toString(Math.round(GeoMath.normalizeBearing(bearing))), urlHelper.params.pairs);
        }
        if (route.maxSpeed != 0) {
            if (route.maxSpeed < 0) {
                IntentFactory.addParam("ctrlspeed", Long.toString(GeoMath.round(((double) Math.abs(route.maxSpeed)) * 0.621371d)), urlHelper.params.pairs);
            } else {
                IntentFactory.addParam("ctrlspeed", Long.toString(GeoMath.round(route.maxSpeed)), urlHelper.params.pairs);
            }
        }
        IntentFactory.addParam("format", "kmz", urlHelper.params.pairs);
        // requesttype is "r" for type 1 and "m" for type 2. A null or any other value gives "n".
        if (requestType == null) {
            IntentFactory.addParam("requesttype", "n", urlHelper.params.pairs);
        } else {
            switch (requestType) {
                case 1:
                    IntentFactory.addParam("requesttype", "r", urlHelper.params.pairs);
                    break;
                case 2:
                    IntentFactory.addParam("requesttype", "m", urlHelper.params.pairs);
                    break;
                default:
                    IntentFactory.addParam("requesttype", "n", urlHelper.params.pairs);
                    break;
            }
        }

        String packageName = context.getPackageName();
        try {
            urlHelper.params.pairs.add(new UrlFetcher.NameValuePair("client", context.getPackageManager().getPackageInfo(packageName, 0).versionName + ":bus"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            IntentFactory.addParam("client", "S", urlHelper.params.pairs);
        }
        IntentFactory.addParam("os", IntentFactory.newBuilder("A").append(Build.VERSION.SDK_INT).append("|").append(Build.MANUFACTURER).append("|").append(Build.MODEL).toString(), urlHelper.params.pairs);

        if (route.simplifiedInstructions) {
            IntentFactory.addParam("routeLess", "1", urlHelper.params.pairs);
        }
        if (route.dropAvoidPoints) {
            IntentFactory.addParam("dropAvoid", "1", urlHelper.params.pairs);
        }

        FileOutputStream outputStream;
        try {
            outputStream = this.context.openFileOutput("ttroute.xml", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -2;
        }
        try {
            String[] response = new String[1];
            urlHelper.reader = new ReadResultCallback(this, response, outputStream);
            urlHelper.listener = new RouteEventBroadcaster(this, listener);
            if (listener != null) {
                listener.onRouteRequestStart();
            }
            if (!urlHelper.execute()) {
                return 4;
            }

            if (response[0] != null) {
                try {
                    String[] parts = response[0].split(",", 2);
                    int responseCode = Integer.parseInt(parts[0]);
                    // Only status 0 saves the request. The statuses -3 and -4, and positive
                    // statuses other than 2, fall through to be returned unchanged.
                    if (responseCode == 0) {
                        try {
                            this.database.saveRouteRequest(route.toJson().toString(), vehicle.toJson().toString());
                        } catch (JSONException e) {
                            throw new RuntimeException(e.getMessage());
                        }
                    } else if (responseCode < 0) {
                        if (responseCode != -3 && responseCode != -4) {
                            return 2;
                        }
                    } else if (responseCode == 2) {
                        synchronized (this) {
                            this.sessionToken = parts[1];
                        }
                        return 3;
                    }
                    return responseCode;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return -2;
        } finally {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the legs parsed by loadSavedRoute and must run after it. Returns 5 when there is no
     * parser, and otherwise the first non-zero saveRouteLeg result or 0. A pending route row must
     * exist, because saveRouteLeg reads fields of the route passed in. The alternate leg is saved
     * before leg 0, so the reset of caches and progress that leg 0 triggers comes last. Views and
     * indexes are rebuilt at the end and the parser is released.
     */
    public int refreshRoute(String serial) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Don't run this on the UI thread!");
        } else if (this.xmlHandler == null) {
            return 5;
        } else {
            Route route;
            SQLiteDatabase db;
            int result;
            Cursor query = this.database.queryPendingRoute();
            try {
                if (query != null && MapUtils.moveToFirstSafe(query)) {
                    JSONObject jSONObject = new JSONObject(query.getString(0));
                    route = new Route.Builder(jSONObject).build();
                } else {
                    route = null;
                }
            } catch (JSONException e) {
                throw new RuntimeException(e.getMessage());
            } finally {
                if (query != null) {
                    query.close();
                }
            }
            this.cachedCandidates = null;
            int size = this.xmlHandler.routes.size();
            if (size > 1) {
                result = this.saveRouteLeg(serial, 1, route);
                if (result != 0) {
                    return result;
                }
            } else {
                // With only one leg, moveTempTables(1) runs on its own in a transaction instead of
                // saving an alternate leg.
                this.database.beginTransaction();
                try {
                    this.database.moveTempTables(1);
                    this.database.setTransactionSuccessful();
                } finally {
                    this.database.endTransaction();
                }
            }
            if (size > 0) {
                result = this.saveRouteLeg(serial, 0, route);
                if (result != 0) {
                    return result;
                }
            }
            this.database.beginTransaction();
            try {
                db = this.database.getWritableDatabase();
                this.database.createViews(db);
                this.database.createIndexes(db);
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
            this.releaseParser();
            return 0;
        }
    }

    /**
     * Counts the rows of routeshapes_cache whose position exactly matches a row of routeshapes,
     * then of routeshapes_1. If the snapshot matches the alternate table better, the tables are
     * swapped back: 120 matches against 480 triggers swapShapeTables(1). A missing count counts as
     * 0.
     */
    public void repairCacheIfStale() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Don't run this on the UI thread!");
        } else {
            SQLiteDatabase readableDatabase = this.database.getReadableDatabase();
            Cursor cursor = readableDatabase.rawQuery(
                    String.format(
                            "SELECT COUNT(`%s`.`%s`)FROM `%s` JOIN `%s` ON `%s`.`%s` = `%s`.`%s` AND `%s`.`%s` = `%s`.`%s`",
                            "routeshapes_cache",
                            "_id",
                            "routeshapes_cache",
                            "routeshapes",
                            "routeshapes_cache",
                            "_rdata2",
                            "routeshapes",
                            "_rdata2",
                            "routeshapes_cache",
                            "_rdata3",
                            "routeshapes",
                            "_rdata3"
                    ),
                    null
            );
            int num;
            try {
                if (cursor == null || !MapUtils.moveToFirstSafe(cursor)) {
                    num = 0;
                } else {
                    num = cursor.getInt(0);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            int num2;

            Cursor cursor2 = readableDatabase.rawQuery(
                    String.format(
                            "SELECT COUNT(`%s`.`%s`)FROM `%s` JOIN `%s` ON `%s`.`%s` = `%s`.`%s` AND `%s`.`%s` = `%s`.`%s`",
                            "routeshapes_cache",
                            "_id",
                            "routeshapes_cache",
                            "routeshapes_1",
                            "routeshapes_cache",
                            "_rdata2",
                            "routeshapes_1",
                            "_rdata2",
                            "routeshapes_cache",
                            "_rdata3",
                            "routeshapes_1",
                            "_rdata3"
                    ),
                    null);

            try {
                if (cursor2 == null || !MapUtils.moveToFirstSafe(cursor2)) {
                    num2 = 0;
                } else {
                    num2 = cursor2.getInt(0);
                }
            } finally {
                if (cursor2 != null) cursor2.close();
            }
            if (num2 > num) this.swapShapeTables(1);
        }
    }

    /**
     * Writes one parsed leg into the temp tables and moves them into slot routeId, all in one
     * transaction. Returns 7 when the leg is missing or its points, distances and speed signs
     * differ in count, or when regions are present with a different count; otherwise it returns 0.
     * A shape row is written for every point. A point equal to the current placemark's position
     * also gets a placemark row, with bearings in and out, leg figures to the next placemark and
     * via, and remaining layover.
     */
    public final int saveRouteLeg(String serial, int routeId, Route route) {
        RouteKmlHandler kmlHandler = this.xmlHandler;
        if (kmlHandler == null) throw new NullPointerException();
        boolean consistent;
        try {
            RouteKmlHandler.Route2 route2 = kmlHandler.routes.get(routeId);
            int size = route2.points.size();
            consistent = size == route2.distances.size() && size == route2.speedSigns.size()
                    && (size == route2.regions.size() || route2.regions.size() == 0);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            consistent = false;
        }
        if (!consistent) {
            return 7;
        }
        String serialHash = this.getHashedSerial(serial);
        Integer legShapeIndex = this.xmlHandler.routes.get(routeId).stopLine;
        List placemarks = Collections.unmodifiableList(this.xmlHandler.routes.get(routeId).stops);
        int placemarkCount = placemarks.size();
        Placemark placemark = (Placemark) placemarks.get(0);
        List<LatLon> points = this.xmlHandler.getPoints(routeId);
        List distances = Collections.unmodifiableList(this.xmlHandler.routes.get(routeId).distances);
        List durations = Collections.unmodifiableList(this.xmlHandler.routes.get(routeId).durations);
        List speedLimits = Collections.unmodifiableList(this.xmlHandler.routes.get(routeId).speedSigns);
        List regions = Collections.unmodifiableList(this.xmlHandler.routes.get(routeId).regions);
        boolean hasRegions = regions.size() > 0;
        List elevations = this.xmlHandler.routes.get(routeId).elevations;
        int pointCount = points.size();
        float[] bearingIn = new float[2];
        float[] bearingOut = new float[2];
        int maxSpeed = route.maxSpeed;
        TeltaVex endPlace = route.endPlace;
        List<TeltaVex> vias = null;
        int viaCursor = -1;
        int nextViaPlacemark = -1;
        double nextViaDistance = 0.0d;
        double nextViaDuration = 0.0d;
        // Pre-scan for the first via after the start placemark. It gives the initial remaining
        // distance and time at that via and its list index.
        if (route.hasViaPlaces()) {
            vias = route.getViaPlaces();
            viaCursor = 0;
            for (int i = 1; i < placemarkCount; i++) {
                Placemark candidate = (Placemark) placemarks.get(i);
                if (candidate.type == 12) {
                    nextViaDistance = candidate.distToDest;
                    nextViaDuration = candidate.timeToDest;
                    nextViaPlacemark = i;
                    break;
                }
            }
        }

        this.database.beginTransaction();
        try {
            SQLiteDatabase db = this.database.getWritableDatabase();
            db.delete("routeshapes_temp", null, null);
            db.delete("placemarks_temp", null, null);
            db.delete("routeshapecorridor_temp", null, null);
            db.delete("milemarkercorridor_temp", null, null);

            // Starts from the total layover of all vias. Each matched via subtracts its own
            // minutes before its row is written, so every placemark stores the layover still
            // ahead. Vias of 30 and 15 store 45 before the first via and 15 from the first via on.
            int layoverMinutes = 0;
            if (vias != null) {
                for (TeltaVex via : vias) {
                    if (!TextUtils.isEmpty(via.extra)) {
                        try {
                            layoverMinutes += new JSONObject(via.extra).optInt("layoverMins", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            int placemarkIndex = 0;
            int skippedPlacemarks = 0;
            int previousViaPlacemark = -1;
            for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
                LatLon latLon = points.get(pointIndex);
                double distance = (Double) distances.get(pointIndex);
                double duration = (Double) durations.get(pointIndex);
                Double elevation = pointIndex < elevations.size() ? (Double) elevations.get(pointIndex) : null;
                int speedLimit = (Integer) speedLimits.get(pointIndex);
                String country = null;
                String state = null;
                Integer regionId = null;
                String[] parts;
                // Regions have the form "country:state:id". A bad id is logged and leaves all
                // three null, and a US/CA region caps the speed limit at 55.
                if (hasRegions && (parts = ((String) regions.get(pointIndex)).split(":")).length == 3) {
                    try {
                        regionId = Integer.parseInt(parts[2]);
                        country = parts[0];
                        state = parts[1];
                        if ("CA".equals(state) && "US".equals(country) && speedLimit > 55) {
                            speedLimit = 55;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                if (!latLon.equals(placemark.position)) {
                    this.database.insertRouteShape(pointIndex, null, latLon.latitude, latLon.longitude, distance, duration, speedLimit, country, state, regionId, legShapeIndex.intValue() == pointIndex, maxSpeed, elevation);
                    continue;
                }

                int currentPlacemarkIndex = placemarkIndex + 1;
                Placemark nextPlacemark = null;
                try {
                    nextPlacemark = (Placemark) placemarks.get(currentPlacemarkIndex);
                } catch (IndexOutOfBoundsException ignored) {
                }
                boolean endReached = false;
                // A placemark of type 1000 to 1008 that shares its point with the next placemark
                // is not written. pointIndex is stepped back so the same point is handled again
                // with the next placemark, and skippedPlacemarks keeps the stored placemark ids
                // contiguous.
                if (nextPlacemark != null && latLon.equals(nextPlacemark.position)) {
                    switch (placemark.type) {
                        case 1000:
                        case 1003:
                        case 1004:
                        case 1005:
                        case 1006:
                        case 1007:
                        case 1008:
                            // handle the same point again with the following placemark
                            pointIndex--;
                            skippedPlacemarks++;
                            placemarkIndex = currentPlacemarkIndex;
                            placemark = nextPlacemark;
                            continue;
                        default:
                            break;
                    }
                    // When the next placemark is of that type and shares the point, it is skipped
                    // and the one after it becomes next. If none follows, endReached marks this
                    // placemark as the last.
                    switch (nextPlacemark.type) {
                        case 1000:
                        case 1003:
                        case 1004:
                        case 1005:
                        case 1006:
                        case 1007:
                        case 1008:
                            skippedPlacemarks++;
                            try {
                                nextPlacemark = (Placemark) placemarks.get(currentPlacemarkIndex + 1);
                                placemarkIndex = currentPlacemarkIndex;
                            } catch (IndexOutOfBoundsException e) {
                                nextPlacemark = null;
                                endReached = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (!endReached) {
                    currentPlacemarkIndex = placemarkIndex;
                }

                int followingVia;
                int viaPosition = -1;
                // For a via, the scan finds the following via and its remaining distance and time.
                // The via is matched to the route's next via place by routing or display position.
                // Any other placemark routes the trackers through followingVia so that the
                // assignments at the end of the loop leave both unchanged.
                if (placemark.type == 12 && vias != null) {
                    followingVia = currentPlacemarkIndex + 1;
                    while (true) {
                        if (followingVia >= placemarkCount) {
                            nextViaDuration = 0.0d;
                            nextViaDistance = 0.0d;
                            followingVia = -1;
                            break;
                        }
                        Placemark candidate = (Placemark) placemarks.get(followingVia);
                        if (candidate.type == 12) {
                            nextViaDistance = candidate.distToDest;
                            nextViaDuration = candidate.timeToDest;
                            break;
                        }
                        followingVia++;
                    }
                    try {
                        TeltaVex via = vias.get(viaCursor);
                        if (latLon.equals(via.routingPosition) || latLon.equals(via.position)) {
                            viaPosition = viaCursor;
                            viaCursor++;
                            if (!TextUtils.isEmpty(via.extra)) {
                                try {
                                    layoverMinutes -= new JSONObject(via.extra).optInt("layoverMins", 0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                } else {
                    followingVia = nextViaPlacemark;
                    nextViaPlacemark = previousViaPlacemark;
                }

                long shapeId = pointIndex;
                // The stored placemark id is the list index minus the skipped placemarks, and the
                // shape id is the point index.
                long placemarkId = (long) currentPlacemarkIndex - skippedPlacemarks;
                // Handles the last placemark. The leg should end at the last point, and the log
                // warns otherwise. The inbound bearing comes from the previous point and the
                // outbound bearing points at the end place. The type is remapped by whether the
                // placemark is the end place: at it with a routing position, 9, 90000 and 90001
                // become 90005 to 90007; away from it they become 90008 to 90010. A border value
                // is looked up for these end types. The loop then stops.
                if (nextPlacemark == null) {
                    if (pointIndex + 1 != points.size()) {
                        Log.w("RouteLib", "Reached end at " + pointIndex + " when the total is " + points.size());
                    }
                    int type = placemark.type;
                    this.database.insertRouteShape(shapeId, placemarkId, latLon.latitude, latLon.longitude, distance, duration, speedLimit, country, state, regionId, legShapeIndex.intValue() == pointIndex, maxSpeed, elevation);
                    if (pointIndex != 0) {
                        latLon = points.get(pointIndex - 1);
                    }
                    LatLon endPosition = endPlace.position;
                    Location.distanceBetween(latLon.latitude, latLon.longitude, placemark.position.latitude, placemark.position.longitude, bearingIn);
                    Location.distanceBetween(placemark.position.latitude, placemark.position.longitude, endPosition.latitude, endPosition.longitude, bearingOut);
                    if (endPlace.position.equals(placemark.position)
                            || (endPlace.routingPosition != null && endPlace.routingPosition.equals(placemark.position))) {
                        if (endPlace.routingPosition != null) {
                            switch (type) {
                                case 9:
                                    type = 90005;
                                    break;
                                case 90000:
                                    type = 90006;
                                    break;
                                case 90001:
                                    type = 90007;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        switch (type) {
                            case 9:
                                type = 90008;
                                break;
                            case 90000:
                                type = 90009;
                                break;
                            case 90001:
                                type = 90010;
                                break;
                            default:
                                break;
                        }
                    }
                    String border = null;
                    switch (type) {
                        case 9:
                        case 90000:
                        case 90001:
                        case 90002:
                        case 90003:
                        case 90004:
                        case 90005:
                        case 90006:
                        case 90007:
                        case 90008:
                        case 90009:
                        case 90010: {
                            LatLon position = placemark.position;
                            Cursor cursor = GeoBorderContentProvider.queryZipcodeFromServer(serialHash, position.latitude, position.longitude);
                            try {
                                if (MapUtils.moveToFirstSafe(cursor)) {
                                    int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_data400");
                                    border = ((MatrixCursor) cursor).getString(columnIndexOrThrow);
                                }
                            } finally {
                                cursor.close();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    this.database.insertPlacemark(placemarkId, shapeId, placemark.targetName, placemark.exitName, placemark.exitOrdinal, placemark.dayMask, placemark.monthMask, placemark.slope, placemark.elevation, type, placemark.laneInfo, placemark.distToDest, placemark.timeToDest, layoverMinutes,
                            GeoMath.normalizeBearing(bearingIn[1]), GeoMath.normalizeBearing(bearingOut[1]), viaPosition, 0.0d, 0.0d, -1, 0.0d, 0.0d, previousViaPlacemark, border,
                            placemark.hwyShieldType1, placemark.hwyShieldRtNum1, placemark.hwyShieldHeading1, placemark.hwyShieldAux1,
                            placemark.hwyShieldType2, placemark.hwyShieldRtNum2, placemark.hwyShieldHeading2, placemark.hwyShieldAux2,
                            placemark.hwyShieldType3, placemark.hwyShieldRtNum3, placemark.hwyShieldHeading3, placemark.hwyShieldAux3);
                    break;
                }

                // Handles a placemark that has a successor. Type 12 gets a border lookup. A type
                // 28 or 30 placemark whose next placemark is type 9 away from the end place
                // becomes 240000 or 260000, named after the route type. The outbound bearing uses
                // the next point, or the end place at the last point.
                this.database.insertRouteShape(shapeId, placemarkId, latLon.latitude, latLon.longitude, distance, duration, speedLimit, country, state, regionId, legShapeIndex.intValue() == pointIndex, maxSpeed, elevation);
                int type = placemark.type;
                String name = placemark.targetName;
                String border;
                if (type == 12) {
                    LatLon position = placemark.position;
                    Cursor cursor = GeoBorderContentProvider.queryZipcodeFromServer(serialHash, position.latitude, position.longitude);
                    try {
                        if (MapUtils.moveToFirstSafe(cursor)) {
                            int columnIndexOrThrow = cursor.getColumnIndexOrThrow("_data400");
                            border = ((MatrixCursor) cursor).getString(columnIndexOrThrow);
                        } else {
                            border = null;
                        }
                    } finally {
                        cursor.close();
                    }
                } else {
                    if (nextPlacemark.type == 9 && (type == 28 || type == 30) && !endPlace.position.equals(nextPlacemark.position)) {
                        LatLon routingPosition = endPlace.routingPosition;
                        if (routingPosition == null || !routingPosition.equals(nextPlacemark.position)) {
                            if (type == 28) {
                                type = 240000;
                            } else {
                                type = 260000;
                            }
                            switch (route.routeType) {
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                    name = "Truck Entrance Access Road";
                                    break;
                                default:
                                    name = "Entrance Access Road";
                                    break;
                            }
                        }
                    }
                    border = null;
                }
                if (pointIndex != 0) {
                    latLon = points.get(pointIndex - 1);
                }
                int nextPointIndex = pointIndex + 1;
                LatLon nextPosition;
                if (nextPointIndex == pointCount) {
                    nextPosition = endPlace.position;
                } else {
                    nextPosition = points.get(nextPointIndex);
                }
                Location.distanceBetween(latLon.latitude, latLon.longitude, placemark.position.latitude, placemark.position.longitude, bearingIn);
                Location.distanceBetween(placemark.position.latitude, placemark.position.longitude, nextPosition.latitude, nextPosition.longitude, bearingOut);
                // Leg figures are differences of remaining distance and time: 12000 left here and
                // 9500 at the next placemark store 2500. The figures to the via are 0 when no via
                // follows.
                this.database.insertPlacemark(placemarkId, shapeId, name, placemark.exitName, placemark.exitOrdinal, placemark.dayMask, placemark.monthMask, placemark.slope, placemark.elevation, type, placemark.laneInfo, placemark.distToDest, placemark.timeToDest, layoverMinutes,
                        GeoMath.normalizeBearing(bearingIn[1]), GeoMath.normalizeBearing(bearingOut[1]), viaPosition,
                        placemark.distToDest - nextPlacemark.distToDest, placemark.timeToDest - nextPlacemark.timeToDest, followingVia,
                        followingVia == -1 ? 0.0d : placemark.distToDest - nextViaDistance,
                        followingVia == -1 ? 0.0d : placemark.timeToDest - nextViaDuration,
                        previousViaPlacemark, border,
                        placemark.hwyShieldType1, placemark.hwyShieldRtNum1, placemark.hwyShieldHeading1, placemark.hwyShieldAux1,
                        placemark.hwyShieldType2, placemark.hwyShieldRtNum2, placemark.hwyShieldHeading2, placemark.hwyShieldAux2,
                        placemark.hwyShieldType3, placemark.hwyShieldRtNum3, placemark.hwyShieldHeading3, placemark.hwyShieldAux3);
                placemarkIndex = currentPlacemarkIndex + 1;
                placemark = nextPlacemark;
                previousViaPlacemark = nextViaPlacemark;
                nextViaPlacemark = followingVia;
            }

            // Two corridors are built from the same points, wide boxes with an 11265 m limit for
            // mile markers and tight ones with 91.44 m for route shapes.
            for (LatLonBounds latLonBounds : buildBounds(points, 11265.0f)) {
                this.database.insertMileMarkerCorridor(latLonBounds.southwest.latitude, latLonBounds.southwest.longitude, latLonBounds.northeast.latitude, latLonBounds.northeast.longitude);
            }
            for (LatLonBounds a2 : buildBounds(points, 91.44f)) {
                this.database.insertRouteShapeCorridor(a2.southwest.latitude, a2.southwest.longitude, a2.northeast.latitude, a2.northeast.longitude);
            }
            this.database.moveTempTables(routeId);
            this.database.setTransactionSuccessful();
            // After a main leg is stored, the route and vehicle caches are reloaded and progress
            // and passed vias are reset, both in memory and in preferences.
            if (routeId == 0) {
                this.currentRoute = null;
                this.vehicle = null;
                this.getRoute();
                this.loadVehicle();
                this.lastRouteShapeId = 0;
                this.passedViaIds.clear();
                this.prefs.edit().remove("passedvia").putInt("lastRouteShapeId", this.lastRouteShapeId).apply();
            }
        } finally {
            this.database.endTransaction();
        }
        return 0;
    }

    /**
     * Notified by requestRoute before the request runs, on the thread that called it, which is
     * never the main thread.
     */
    public interface RouteListener {
        void onRouteRequestStart();
    }

    /**
     * One routeshapes row as used for matching. data12, data13 and data14 are copied from a
     * segment's start row into the RouteStep when it matches.
     */
    public static class RouteShape {
        public final int id;
        public final LatLon position;
        public final String data13;
        public final String data12;
        public final int data14;

        public RouteShape(long dbIdx, double latitude, double longitude, String data13, String data12, int data14) {
            // Narrows the row id from long to int.
            this.id = Long.valueOf(dbIdx).intValue();
            this.position = new LatLon(latitude, longitude);
            this.data13 = data13;
            this.data12 = data12;
            this.data14 = data14;
        }
    }
}
