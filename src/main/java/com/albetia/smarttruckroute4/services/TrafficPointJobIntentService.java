/*
 * Runs in the background to keep a content-provider table of traffic points in step with a server
 * and to answer lookups on it through local broadcasts. Each queued intent carries one of three
 * actions, and onHandleWork sends it to queryNewPoints, broadcastTrafficPoint or
 * loadPointsInBounds. For each category, queryNewPoints compares the server's modification time
 * with the stored one and calls downloadPoi when the server is newer. downloadPoi fetches a gzip
 * file, unpacks it into the cache directory and passes it to importPoints, which replaces that
 * category's rows. A bounds lookup fills the shared cachedPoints list under cacheLock and
 * broadcasts only the row count.
 */
package com.albetia.smarttruckroute4.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;

import app.util.IntentFactory;
import app.billing.RoutePoint;
import app.billing.CrashHandler;
import app.billing.UrlFetcher;
import app.teltavex.RouteRepository;
import app.teltavex.TrafficPointContract;
import app.route.map.MapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each handler runs on the JobIntentService worker thread, so the network and provider calls below
 * block only that thread.
 */
public class TrafficPointJobIntentService extends JobIntentService {

	/**
	 * Every result goes out under this one action, so receivers tell them apart by their extras: a
	 * point lookup sends id, TeltaVex and from-server flag, and a bounds lookup sends only
	 * EXTRA_COUNT.
	 */
	public static final String BROADCAST = "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service";
	private static final String EXTRA_TRAFFICPOINTID = "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.result_trafficpointid";
	private static final String EXTRA_TELTAVEX = "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.result_teltavex";
	private static final String EXTRA_FROM_SERVER = "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.result_from_server";
	private static final String EXTRA_COUNT = "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.result_count";

	private static final String ACTION_QUERY_TRAFFIC_POINT = "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.action.query_trafficpoint";
	private static final String ACTION_QUERY_IN_BOUNDS = "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.action.query_in_bounds";
	private static final String ACTION_QUERY_NEW_TRAFFIC_POINTS = "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.action.query_new_trafficpoints_on_server";
	private static final String EXTRA_PARAM_TRAFFIC_POINT_ID = "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.param_poiid";
	private static final String EXTRA_PARAM_LATLONBOUNDS_NORTH = "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.param_latlonbounds_n";
	private static final String EXTRA_PARAM_LATLONBOUNDS_EAST = "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.param_latlonbounds_e";
	private static final String EXTRA_PARAM_LATLONBOUNDS_SOUTH = "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.param_latlonbounds_s";
	private static final String EXTRA_PARAM_LATLONBOUNDS_WEST = "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.param_latlonbounds_w";
	private static final String EXTRA_BUNDLE = "com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.bundle";

	/**
	 * Anyone who reads cachedPoints from another thread must synchronize on this lock, because
	 * loadPointsInBounds swaps the list under it.
	 */
	public static final Object cacheLock = new Object();
	/**
	 * Each bounds query publishes a fresh list and clears the previous one, so code still holding
	 * the old reference finds it empty; stays null until the first bounds query finishes.
	 */
	public static List<RoutePoint> cachedPoints;

	/**
	 * Packs the four corner coordinates into a nested bundle under EXTRA_BUNDLE in the order
	 * north, east, south, west; onHandleWork reads them back by the same keys. The application
	 * context keeps the queued work from holding a short-lived caller.
	 */
	public static void enqueueInBoundsQuery(Context context, LatLonBounds bounds) {
		context = context.getApplicationContext();
		Intent intent = IntentFactory.createIntent(context, TrafficPointJobIntentService.class, ACTION_QUERY_IN_BOUNDS);
		final Bundle data = MapUtils.bundleOf(new String[]{EXTRA_PARAM_LATLONBOUNDS_NORTH, EXTRA_PARAM_LATLONBOUNDS_EAST,
				EXTRA_PARAM_LATLONBOUNDS_SOUTH, EXTRA_PARAM_LATLONBOUNDS_WEST},
			bounds.northeast.latitude, bounds.northeast.longitude,
			bounds.southwest.latitude, bounds.southwest.longitude);
		intent.putExtra(EXTRA_BUNDLE, data);
		// JobIntentService expects the same job id for every enqueue of one service class, so this
		// value must not change between calls.
		enqueueWork(context, TrafficPointJobIntentService.class, 2147480647, intent);
	}

	@Override
	public void onHandleWork(Intent intent) {
		try {
			// Lets the framework unparcel app classes inside the nested bundle; a
			// BadParcelableException from a bad extra is caught below and written to a crash log
			// instead of ending the job.
			intent.setExtrasClassLoader(getClass().getClassLoader());
			final String action = intent.getAction();
			if (ACTION_QUERY_NEW_TRAFFIC_POINTS.equals(action)) {
				queryNewPoints();
			} else if (ACTION_QUERY_TRAFFIC_POINT.equals(action)) {
				final Bundle data = intent.getBundleExtra(EXTRA_BUNDLE);
				if (null != data) {
					// -1 marks a missing id, so a request without EXTRA_PARAM_TRAFFIC_POINT_ID
					// does nothing.
					long poiId = data.getLong(EXTRA_PARAM_TRAFFIC_POINT_ID, -1);
					if (-1 != poiId)
						broadcastTrafficPoint(poiId, false);
				}
			} else if (ACTION_QUERY_IN_BOUNDS.equals(action)) {
				final Bundle data = intent.getBundleExtra(EXTRA_BUNDLE);
				if (null != data) {
					// Integer.MAX_VALUE is far outside any latitude or longitude, so it marks a
					// missing key; the query runs only if all four corners are present.
					double left = data.getDouble(EXTRA_PARAM_LATLONBOUNDS_NORTH, Integer.MAX_VALUE);
					double top = data.getDouble(EXTRA_PARAM_LATLONBOUNDS_EAST, Integer.MAX_VALUE);
					double right = data.getDouble(EXTRA_PARAM_LATLONBOUNDS_SOUTH, Integer.MAX_VALUE);
					double bottom = data.getDouble(EXTRA_PARAM_LATLONBOUNDS_WEST, Integer.MAX_VALUE);
					if (left != Integer.MAX_VALUE
						&& top != Integer.MAX_VALUE
						&& right != Integer.MAX_VALUE
						&& bottom != Integer.MAX_VALUE)
						loadPointsInBounds(new LatLonBounds(new LatLon(right, bottom), new LatLon(left, top)));
				}
			}

			intent.setExtrasClassLoader(null);
		} catch (BadParcelableException e) {
			CrashHandler crashHandler = new CrashHandler(this);
			crashHandler.collectDeviceInfo();
			crashHandler.saveCrashLog(e, true);
		}
	}

	/**
	 * Posts the hashed serial and the category number, streams the gzip reply to
	 * traffic_<type>.gz, unpacks it to traffic_<type>.poi and imports it. Returns true only when
	 * importPoints stores every parsed point.
	 */
	public final boolean downloadPoi(final int type) {
		boolean success = false;

		final UrlFetcher request = new UrlFetcher();
		request.addUrl(String.format("https://%s/traffic/client_updates/get_poi.php", "main.route-service.example"));
		request.addUrl(String.format("https://%s/traffic/client_updates/get_poi.php", "mirror1.route-service.example"));
		request.addUrl(String.format("https://%s/traffic/client_updates/get_poi.php", "mirror2.route-service.example"));
		request.addUrl(String.format("https://%s/traffic/client_updates/get_poi.php", "mirror3.route-service.example"));
		request.post = true;
		request.connectTimeout = 500;
		request.readTimeout = 60000;
		request.doInput = true;
		String serialKey = RouteRepository.getInstance2().getHashedSerial("ttt");
		request.params.pairs.add(new UrlFetcher.NameValuePair("serial", serialKey));
		request.params.pairs.add(new UrlFetcher.NameValuePair("type", Integer.toString(type)));
		final File poiFile = new File(getCacheDir(), "traffic_" + type + ".poi");
		final File gzFile = new File(getCacheDir(), "traffic_" + type + ".gz");
		try {
			// [0] is set to 1 once unzipping finished, [1] holds the unzipped file size
			final long timestamp[] = new long[2];
			request.reader = new UrlFetcher.ResponseReader() {
				@Override
				public void read(InputStream in) throws IOException {
					// The fetcher calls this with the response body; any IOException thrown here
					// goes back out through request.execute().
					long start = SystemClock.elapsedRealtime();
					final byte buffer[] = new byte[16 * 1024];
					int read;
					int sum = 0;
					OutputStream os = new FileOutputStream(gzFile);
					try {
						while (true) {
							// InputStream.read returns -1 at end of stream; a return of 0 also
							// ends the copy here.
							if (0 >= (read = in.read(buffer)))
								break;
							os.write(buffer, 0, read);
							sum += read;
						}
						Log.i("TrafficPointService", String.format(Locale.US, "%s (%,.1f KB) downloaded in %.1f sec",
							gzFile.getName(), (double) sum / 1024, (double) (SystemClock.elapsedRealtime() - start) / 1e3));
					} finally {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// The second phase reopens the finished .gz file from disk, so the network
					// stream is fully drained before any decompression starts.
					start = SystemClock.elapsedRealtime();
					GZIPInputStream gis = new GZIPInputStream(new FileInputStream(gzFile));
					try {
						os = new FileOutputStream(poiFile);
						try {
							while (true) {
								if (0 >= (read = gis.read(buffer)))
									break;
								os.write(buffer, 0, read);
							}
							// Set only after the whole archive has been unpacked, so an exception
							// part way through leaves timestamp[0] at 0 and the import is skipped.
							timestamp[0] = 1;
							timestamp[1] = poiFile.length();
							Log.i("TrafficPointService", String.format(Locale.US, "%s (%,.1f KB) Unzipped in %.1f sec",
								poiFile.getName(), (double) timestamp[1] / 1024, (double) (SystemClock.elapsedRealtime() - start) / 1e3));
						} finally {
							try {
								os.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} finally {
						try {
							gis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			};
			// Both checks are needed: execute() reports the request result, and timestamp[0] shows
			// that the reader really produced a complete .poi file.
			if (request.execute() && 1 == timestamp[0]) {
				try {
					final long start = SystemClock.elapsedRealtime();
					success = importPoints(new FileInputStream(poiFile), type);
					if (success)
						Log.i("TrafficPointService", String.format(Locale.US, "%s (%,.1f KB) processed in %.1f sec",
							poiFile.getName(), (double) timestamp[1] / 1024, (double) (SystemClock.elapsedRealtime() - start) / 1e3));
					else
						Log.i("TrafficPointService", String.format(Locale.US, "%s (%,.1f KB) failed in %.1f sec",
							poiFile.getName(), (double) timestamp[1] / 1024, (double) (SystemClock.elapsedRealtime() - start) / 1e3));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		} finally {
			// Both temporary files are removed on every path, including failures, so the cache
			// directory keeps no partial downloads.
			gzFile.delete();
			poiFile.delete();
		}
		return success;
	}

	/**
	 * Reads one stored point, broadcasts its position and name, and may refresh the name from the
	 * server. When fromServer is false this can send two broadcasts: first the stored data, then
	 * the refreshed data with fromServer true.
	 */
	public final void broadcastTrafficPoint(long poiId, boolean fromServer) {
		final Uri uri = TrafficPointContract.TrafficPointColumns.TRAFFICPOINT_URI.buildUpon()
			.appendPath("trafficpointid").appendPath(Long.toString(poiId)).build();
		final String projection[] = new String[]{
			"_data1",
			"_data2",
			"_data3",
			"_data4",
			"_data25"
		};
		final Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (null != cursor) {
			try {
				if (MapUtils.moveToFirstSafe(cursor)) {
					// the name is fetched again from the server when it was never updated or is too old
					boolean needsRefresh;
					int index = cursor.getColumnIndexOrThrow("_data25");
					// A null refresh time means the name was never refreshed; otherwise the row is
					// stale once its age exceeds MAX_AGE_MILLIS.
					if (cursor.isNull(index))
						needsRefresh = true;
					else
						needsRefresh = System.currentTimeMillis() - cursor.getLong(index) > TrafficPointContract.TrafficPointColumns.MAX_AGE_MILLIS;

					final LatLon position = new LatLon(cursor.getDouble(cursor.getColumnIndexOrThrow("_data1"))
						, cursor.getDouble(cursor.getColumnIndexOrThrow("_data2")));
					index = cursor.getColumnIndexOrThrow("_data3");
					TeltaVex.Builder builder = new TeltaVex.Builder();
					builder.position = position;
					// With no stored name, the point is labelled with its own coordinates
					// formatted for the device locale.
					builder.name = cursor.isNull(index) ? position.toPreciseString(Locale.getDefault()) : cursor.getString(index);
					TeltaVex place = builder.build();
					LocalBroadcastManager.getInstance(this).sendBroadcast(
						new Intent(BROADCAST).putExtra(EXTRA_TRAFFICPOINTID, poiId)
							.putExtra(EXTRA_TELTAVEX, place)
							.putExtra(EXTRA_FROM_SERVER, fromServer));

					// The recursive call passes fromServer true, which blocks this branch, so at
					// most one server refresh happens per request.
					if (!fromServer && needsRefresh) {
						if (updateTrafficPointName(poiId))
							broadcastTrafficPoint(poiId, true);
					}
				}
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Posts the point id, takes details.name from a reply whose status is 200 and writes it into
	 * the point's name column. Returns true only if the provider reports at least one changed row.
	 */
	public final boolean updateTrafficPointName(long poiId) {
		boolean updated = false;
		final UrlFetcher request = new UrlFetcher();
		request.addUrl(String.format("https://%s/traffic/", "main.route-service.example"));
		request.addUrl(String.format("https://%s/traffic/", "mirror1.route-service.example"));
		request.addUrl(String.format("https://%s/traffic/", "mirror2.route-service.example"));
		request.addUrl(String.format("https://%s/traffic/", "mirror3.route-service.example"));
		request.post = true;
		request.connectTimeout = 500;
		request.readTimeout = 60000;
		request.doInput = true;
		if (IntentFactory.addParamAndExecute("id", Long.toString(poiId), request.params.pairs, request)) {
			try {
				final JSONObject reply = new JSONObject(request.getResponse());
				// The status arrives as a string; a non-numeric value throws
				// NumberFormatException, which this method does not catch.
				if (200 == Integer.parseInt(reply.getString("status"))) {
					final JSONObject json = reply.getJSONObject("details");
					final ContentValues values = new ContentValues();
					values.put("_data3", json.getString("name"));
					Uri uri = TrafficPointContract.TrafficPointColumns.TRAFFICPOINT_URI.buildUpon()
						.appendPath("trafficpointid").appendPath(Long.toString(poiId)).build();
					updated = 0 != getContentResolver().update(uri, values, null, null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (SQLiteFullException e) {
				// A full database is reported to the app through the shared error broadcast
				// instead of being thrown, and the method then returns false.
				IntentFactory.sendErrorBroadcast("com.albetia.smartbusroute4.broadcast.error",
					"com.albetia.smartbusroute4.broadcast.error.extra_error_exception", e, LocalBroadcastManager.getInstance(this));
			}
		}
		return updated;
	}

	/**
	 * Asks the server for every category's latest modification time and downloads only the
	 * categories that are newer than the local copy.
	 */
	public final void queryNewPoints() {
		final UrlFetcher request = new UrlFetcher();
		request.addUrl(String.format("https://%s/traffic/client_updates/new_poi.php", "main.route-service.example"));
		request.addUrl(String.format("https://%s/traffic/client_updates/new_poi.php", "mirror1.route-service.example"));
		request.addUrl(String.format("https://%s/traffic/client_updates/new_poi.php", "mirror2.route-service.example"));
		request.addUrl(String.format("https://%s/traffic/client_updates/new_poi.php", "mirror3.route-service.example"));
		request.post = true;
		request.connectTimeout = 500;
		request.readTimeout = 60000;
		request.doInput = true;
		String serialKey = RouteRepository.getInstance2().getHashedSerial("ttt");
		if (IntentFactory.addParamAndExecute("serial", serialKey, request.params.pairs, request)) {
			try {
				String response = request.getResponse();
				final JSONObject reply = new JSONObject(response);
				// Only a reply whose code is 200 is used; any other code leaves the local data
				// unchanged.
				if (200 == Integer.parseInt(reply.getString("code"))) {
					final JSONArray arrayPoi = reply.getJSONArray("poi_list");
					final int poiCount = arrayPoi.length();
					for (int i = 0; i < poiCount; i++) {
						// Each entry has its own try, so one bad category or number is logged and
						// skipped while the others are still processed.
						try {
							final JSONObject json = arrayPoi.getJSONObject(i);
							final int type = Integer.parseInt(json.getString("category"));
							final long modified = Long.parseLong(json.getString("modified"));

							Uri uri = TrafficPointContract.TrafficPointColumns.TRAFFICPOINT_URI.buildUpon()
								.appendPath("trafficpoint_type")
								.appendPath(Integer.toString(type)).build();

							// 0 is the value for a category with no stored row, so any positive
							// server timestamp triggers a download the first time.
							long lastModified = 0;
							final String typeProjection[] = new String[]{"_data24"};
							final Cursor cursor = getContentResolver().query(uri, typeProjection, null, null, null);
							if (null != cursor) {
								try {
									if (MapUtils.moveToFirstSafe(cursor)) {
										lastModified = cursor.getInt(cursor.getColumnIndexOrThrow("_data24"));
									}
								} finally {
									cursor.close();
								}
							}

							// Example: a stored value of 100 and a server value of 150 trigger
							// downloadPoi; equal values skip the category.
							if (modified > lastModified) {
								if (downloadPoi(type)) {
									uri = TrafficPointContract.TrafficPointColumns.TRAFFICPOINT_URI.buildUpon().
										appendPath("trafficpoint_type").build();
									final ContentValues values = new ContentValues(2);
									values.put("_data23", type);
									values.put("_data24", modified);
									// The category row gets its new time only after a successful
									// import, so a failed download is tried again on the next
									// check.
									getContentResolver().insert(uri, values);
								}
							}
						} catch (JSONException | NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the provider for at most 500 points inside the box, turns each row into a RoutePoint,
	 * publishes the list and broadcasts the number of rows.
	 */
	public final void loadPointsInBounds(LatLonBounds bounds) {
		final Uri uri = TrafficPointContract.TrafficPointColumns.TRAFFICPOINT_URI.buildUpon()
			.appendPath("in_bounds")
			.appendQueryParameter("PARAM_SOUTH", Double.toString(bounds.southwest.latitude))// bottom
			.appendQueryParameter("PARAM_WEST", Double.toString(bounds.southwest.longitude))    //left
			.appendQueryParameter("PARAM_NORTH", Double.toString(bounds.northeast.latitude))    //top
			.appendQueryParameter("PARAM_EAST", Double.toString(bounds.northeast.longitude))    // right
			.appendQueryParameter("PARAM_LIMIT", "500").build();
		final String[] projection = new String[]{"_data1",
			"_data2",
			"_data15"};
		final Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (null != cursor) {
			try {
				List<RoutePoint> pointList = new ArrayList<>();
				if (MapUtils.moveToFirstSafe(cursor)) {
					do {
						pointList.add(new RoutePoint(cursor.getDouble(cursor.getColumnIndexOrThrow("_data1")),
							cursor.getDouble(cursor.getColumnIndexOrThrow("_data2")),
							cursor.getLong(cursor.getColumnIndexOrThrow("_data15")),
							-1, -1, -1.0));
					} while (cursor.moveToNext());
				}
				// The new list is fully built before the swap, so readers under cacheLock never
				// see a list that is only partly filled.
				synchronized (cacheLock) {
					if (null != cachedPoints)
						cachedPoints.clear();
					cachedPoints = pointList;
				}
				// Only the count is broadcast; receivers read the points themselves from
				// cachedPoints.
				LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent(BROADCAST).putExtra(EXTRA_COUNT, cursor.getCount()));
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Streams a JSON array of objects, keeping each object that has non-null id, lat and lng.
	 * Unknown keys are skipped. It then replaces all stored rows of this category and returns true
	 * only if the provider inserts as many rows as were parsed.
	 */
	public final boolean importPoints(InputStream is, int type) {
		try {
			final List<ContentValues> pois = new ArrayList<>();
			JsonReader jsonReader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			try {
				Long id;
				Double lat;
				Double lng;
				jsonReader.beginArray();
				while (jsonReader.hasNext()) {
					jsonReader.beginObject();
					id = null;
					lat = null;
					lng = null;
					while (jsonReader.hasNext()) {
						try {
							String name = jsonReader.nextName();
							switch (name) {
							case "id":
								// nextString accepts both quoted and bare numbers, so "12" and 12
								// both parse; a JSON null leaves the field unset.
								if (jsonReader.peek() != JsonToken.NULL)
									id = Long.parseLong(jsonReader.nextString());
								else
									jsonReader.skipValue();
								break;
							case "lat":
								if (jsonReader.peek() != JsonToken.NULL)
									lat = Double.parseDouble(jsonReader.nextString());
								else
									jsonReader.skipValue();
								break;
							case "lng":
								if (jsonReader.peek() != JsonToken.NULL)
									lng = Double.parseDouble(jsonReader.nextString());
								else
									jsonReader.skipValue();
								break;
							default:
								jsonReader.skipValue();
								break;
							}
						} catch (IllegalStateException | NumberFormatException e) {
							e.printStackTrace();
							if (e instanceof IllegalStateException)
								jsonReader.skipValue();
						}
					}
					// An object missing any of the three fields, or with one that failed to parse,
					// is dropped without any further effect.
					if (null != id && null != lat && null != lng) {
						final ContentValues values = new ContentValues(3);
						values.put("_data15", id);
						values.put("_data1", lat);
						values.put("_data2", lng);
						values.put("_data23", type);
						pois.add(values);
					}
					jsonReader.endObject();
				}
				jsonReader.endArray();

				// the downloaded list replaces the stored points of its category
				ContentResolver contentResolver = getContentResolver();
				final Uri uri = TrafficPointContract.TrafficPointColumns.TRAFFICPOINT_URI;
				// The old rows of this category are deleted only after the whole file has parsed,
				// so a malformed file leaves the previous data in place.
				contentResolver.delete(uri, "_data23 = ?", new String[]{Integer.toString(type)});
				int size = pois.size();
				return size == contentResolver.bulkInsert(uri, pois.toArray(new ContentValues[size]));
			} finally {
				try {
					jsonReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException | IllegalStateException e) {
			e.printStackTrace();
			return false;
		}
	}

}
