/*
 * Serves point-of-interest data through a content provider, backed by a local SQLite helper and
 * refreshed from remote HTTP endpoints. Incoming URIs are matched to integer codes, and each of
 * query, insert and update branches on that code. Remote detail fetches write into the local table
 * and then return the stored row. Category downloads stream a JSON file into the table inside one
 * transaction while broadcasting progress. Every cursor handed out watches POI_URI, and successful
 * inserts and updates notify that URI, so open cursors see changes.
 */
package com.albetia.route_lib;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.albetia.route_lib.model.LatLonBounds;

import app.teltavex.PoiContract;
import app.route.data.PoiDatabaseHelper;
import app.teltavex.PoiDownloader;
import app.teltavex.RouteRepository;
import app.route.map.MapUtils;
import app.billing.UrlFetcher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiContentProvider extends ContentProvider {
	
	/**
	 * Maps each accepted path to one of the codes below; a URI matching no pattern gets NO_MATCH
	 * and reaches the default branch of each switch.
	 */
	public static final UriMatcher uriMatcher;
	
	/**
	 * Match codes; each is unique so each switch branch handles exactly one path pattern.
	 */
	private static final int POIS = 1;
    private static final int POI_ID = 2;
    private static final int POI_STORE_ID = 3;
    private static final int REMOTE_POI_ID = 4;
    private static final int POI_IN_MAP_BOUNDS = 5;
    private static final int POI_BY_POIBASE_CATEGORY = 6;
    private static final int POI_CORRIDOR = 7;
    private static final int POI_BY_STORE_ID = 8;
    private static final int POI_CATEGORIES_FROM_REMOTE = 9;
    private static final int POI_CATEGORY_STATUS = 10;
    
    static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    	uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.pois", "poi", POIS);
    	uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.pois", "poi/#", POI_ID);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.pois", "poi/poiid/#", POI_STORE_ID);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.pois", "poi/poiid_server/#", REMOTE_POI_ID);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.pois", "poi/in_bounds", POI_IN_MAP_BOUNDS);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.pois", "poi/type/#", POI_BY_POIBASE_CATEGORY);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.pois", "poi/corridor", POI_CORRIDOR);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.pois", "poi/storeid/#/*", POI_BY_STORE_ID);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.pois", "poi_category", POI_CATEGORIES_FROM_REMOTE);
        uriMatcher.addURI("com.albetia.smartbusroute4.route_lib.provider.pois", "poi_category/#", POI_CATEGORY_STATUS);
    }
    
    /**
     * Created in onCreate and shared by all methods; it stays null if onCreate returned false for
     * lack of a Context.
     */
    public PoiDatabaseHelper db;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public String getType(Uri uri) {
		// Only the plain list and the numeric _id paths report a MIME type; every other path
		// returns null.
		switch ( uriMatcher.match( uri ) ) {
			case POIS:
				return "vnd.android.cursor.dir/vnd.com.albetia.smartbusroute4.route_lib.provider.pois_poi";
				
			case POI_ID:
				return "vnd.android.cursor.item/vnd.com.albetia.smartbusroute4.route_lib.provider.pois_poi";
		}
		
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stays -1 unless a branch yields a row id, and -1 makes the method return null without
		// notifying.
		long new_id = -1;
		
		switch ( uriMatcher.match(uri) ) {
			// Refreshes one stored POI from the server when its _data25 stamp is missing or stale,
			// and returns its local _id.
			case POI_STORE_ID: {
				final String poi_ext_id = uri.getLastPathSegment();
				// A URI ending in a slash has no last segment to parse, so nothing is fetched and
				// null is returned.
				if (poi_ext_id == null)
					break;
				
				// check local db first
				Cursor cursor = db.queryPoiByStoreId(Long.parseLong(poi_ext_id), new String[] { "_data25" });
		    	if (cursor != null) {
		    		try {
			    		if (MapUtils.moveToFirstSafe(cursor)) {
			    			// Example: with _data25 set to now minus MAX_AGE_MILLIS minus 1, the
			    			// difference exceeds the limit and a refresh runs; a fresher stamp
			    			// leaves new_id at -1, so null means no refresh was needed. A store id
			    			// with no local row also returns null.
			    			if (cursor.isNull(0) || (System.currentTimeMillis() - cursor.getLong(0) > PoiContract.PoiColumns.MAX_AGE_MILLIS)) {
					    		// never checked or too old, request it from server
			    				Cursor cursor2 = queryRemotePoi(poi_ext_id, new String[] { "_id" });
			    				if (cursor2 != null) {
			    					try {
			    						if (MapUtils.moveToFirstSafe(cursor2)) {
						    				// The _id column of the refreshed row becomes the id
						    				// appended to the returned URI.
						    				new_id = cursor2.getLong(0);
					    				}
			    					} finally {
			    						cursor2.close();
			    					}
			    				}
					    	}
			    		}
		    		} finally {
		    			cursor.close();
		    		}
		    	}
				
			} break;
			
			// Downloads a whole POI category and imports it, then records the category row; needs
			// PARAM_SERIAL and a _data23 value, otherwise nothing happens and null is returned.
			case POI_CATEGORIES_FROM_REMOTE: {
				final String serial = uri.getQueryParameter( "PARAM_SERIAL" );
				
				// Three URLs are registered on the same fetcher; POST with a 500 ms connect and 60
				// s read timeout.
				UrlFetcher fetcher = new UrlFetcher();

        		fetcher.addUrl(String.format("https://%s/places/client_updates/get_poi.php", "alpha.places-host.example"));
        		fetcher.addUrl(String.format("https://%s/places/client_updates/get_poi.php", "beta.places-host.example"));
        		fetcher.addUrl(String.format("https://%s/places/client_updates/get_poi.php", "gamma.places-host.example"));
        		fetcher.post = true;
            	fetcher.connectTimeout = 500;
		        fetcher.readTimeout = 60000;
		        fetcher.doInput = true;
		        
		        if ( serial != null ) {
		        	fetcher.params.pairs.add(new UrlFetcher.NameValuePair("serial", serial));
		        	
		        	// add poi category
			        if ( values.containsKey( "_data23" ) ) {
			        	// getAsInteger returns null when _data23 cannot be read as an integer,
			        	// which skips the download.
			        	final Integer category = values.getAsInteger( "_data23" );
			        	if (category != null) {
			        		// The same _data23 value is sent in string form as the request's type
			        		// parameter.
			        		final String type = values.getAsString( "_data23" );
			        		fetcher.params.pairs.add(new UrlFetcher.NameValuePair("type", type));

					    	final Context context = getContext();
	        				if (context != null) {
	        				    // Cache file names derive from the category, e.g. category 12
	        				    // gives "12.poi" and "12.gz"; both are deleted in the finally
	        				    // block whatever the outcome.
	        				    final File file = new File(context.getCacheDir(), category.toString() + ".poi");
	        				    final File gzip_file = new File(context.getCacheDir(), category.toString() + ".gz");
	        				    try {
	        				    	// Two-slot array handed to the downloader; after execute, slot
	        				    	// 0 must read 1 for the import to run, and slot 1 is used as
	        				    	// the total size for progress and the log line.
	        				    	final long poi_file_size[] = new long[2];
		        				    fetcher.reader = new PoiDownloader(this, gzip_file, file, poi_file_size);
		        				    if (fetcher.execute()) {
		        				    	if (poi_file_size[0] == 1L) {
		        				    		long startMillis = SystemClock.elapsedRealtime();
		        				    		// The import result only selects which line is logged;
		        				    		// the category row below is written in both cases.
		        				    		if (importPois(new FileInputStream(file), category, poi_file_size[1])) {
		        				    			Log.i("PoiService", String.format(Locale.US, "%s (%,.1f KB) processed in %.1f sec", file.getName(), poi_file_size[1] / 1024d, (SystemClock.elapsedRealtime() - startMillis) / 1000d));
		        				    		} else {
		        				    			Log.i("PoiService", String.format(Locale.US, "%s (%,.1f KB) failed in %.1f sec", file.getName(), poi_file_size[1] / 1024d, (SystemClock.elapsedRealtime() - startMillis) / 1000d));
		        				    		}
		        				    		
		        				    		// CONFLICT_REPLACE lets a repeat download of the same
		        				    		// category overwrite its earlier row; the returned
		        				    		// rowid becomes new_id.
		        				    		new_id = db.getWritableDatabase().insertWithOnConflict("poi_category", null, values, SQLiteDatabase.CONFLICT_REPLACE);
						    			}
		        				    }
	        				    } catch ( FileNotFoundException e ) {
	        				    	e.printStackTrace();
	        				    } finally {
	        				    	gzip_file.delete();
	        				    	file.delete();
	        				    }
	        				}
			        	}
			        }
		        }
				
			} break;
			
			default:
				// Any other matched or unmatched path is rejected rather than inserted.
				throw new IllegalArgumentException( "unsupported insert for: " + uri );
		}
		
		if ( new_id == -1 ) {
			return null;
		}
		
		final Context context = getContext();
        if (context != null) {
        	// URI changed
        	context.getContentResolver().notifyChange(PoiContract.PoiColumns.POI_URI, null);
        }
        
		// Example: a row id of 7 turns the request URI into the same URI with "/7" appended.
		return ContentUris.withAppendedId( uri, new_id );
	}

	@Override
	public boolean onCreate() {
		final Context context = getContext();
		if ( context == null ) {
			// Returning false leaves db unset, so later calls would have no helper.
			return false;
		}
		
		db = new PoiDatabaseHelper( context );
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		
		switch ( uriMatcher.match( uri ) ) {
			// With both PARAM_LAT and PARAM_LON parseable, rows are fetched relative to that
			// point; otherwise the fallback below runs.
			case POIS:
				// get all pois

				try {
					// A missing parameter makes getQueryParameter return null, and
					// Double.parseDouble(null) throws NullPointerException, which the catch turns
					// into the plain listing.
					final double lat = Double.parseDouble(uri.getQueryParameter( "PARAM_LAT" ));
			    	final double lon = Double.parseDouble(uri.getQueryParameter( "PARAM_LON" ));
					final String limit = uri.getQueryParameter( "PARAM_LIMIT" );
			    	// This near-point query receives no limit; only the fallback passes
			    	// PARAM_LIMIT.
			    	cursor = db.queryPoisNear(projection, lat, lon, selection, selectionArgs, sortOrder);
				} catch (NumberFormatException | NullPointerException e) {
			    	final String limit = uri.getQueryParameter( "PARAM_LIMIT" );
	            	cursor = db.queryPois( projection, selection, selectionArgs, sortOrder, limit );
				}
				
            	
            	break;
            
			case POI_ID:
				// get a poi
				try {
	            	// Parsing and reformatting normalises the id, e.g. "007" is bound as "7".
	            	cursor = db.queryPois( projection, "_id = ?", new String[] { Long.toString(Long.parseLong(uri.getLastPathSegment())) }, null, null );
				}  catch (NumberFormatException | NullPointerException e) {
					throw new IllegalArgumentException( "invalid item: " + uri );
				}
				break;
				
			case REMOTE_POI_ID: {
				// get a remote poi, might query remotely and insert poi
				final String poi_ext_id = uri.getLastPathSegment();
				// May return null when the server call or parse fails; see queryRemotePoi.
				cursor = queryRemotePoi(poi_ext_id, projection);
			} break;
				
            // Reads the stored row only, with no staleness check or remote call.
            case POI_STORE_ID:
            	// get a poi
            	try {
	            	cursor = db.queryPoiByStoreId(Long.parseLong(uri.getLastPathSegment()), projection);
            	}  catch (NumberFormatException | NullPointerException e) {
            		throw new IllegalArgumentException( "invalid item: " + uri );
				}
            	break;
            	
            case POI_BY_STORE_ID:
            	try {
            		// For "poi/storeid/42/A%" the segments are poi, storeid, 42, A%, so index 2 is
            		// the chain value and index 3 the LIKE pattern.
            		List<String> path = uri.getPathSegments();
            		if (path.size() > 3) {
            			final String sort = path.get(3);
		            	// The caller's selection and selectionArgs are ignored here; only the two
		            	// path values filter rows.
		            	cursor = db.queryPois( projection, "_data22 = ? AND _data30 LIKE ?", new String[] { Integer.toString( Integer.parseInt(path.get(2)) ), sort }, sortOrder, uri.getQueryParameter( "PARAM_LIMIT" ) );
            		}
            	}  catch (NumberFormatException | NullPointerException e) {
            		throw new IllegalArgumentException( "invalid item: " + uri );
				}

            	break;
            	
            // Centre point is optional; the four bound parameters are required.
            case POI_IN_MAP_BOUNDS:
            	Double lat = null;
            	Double lon = null;
            	try {
            		// lon is only assigned after lat parses, so on any failure both stay null and
            		// the helper gets no centre point.
            		lat = Double.parseDouble(uri.getQueryParameter( "PARAM_LAT" ));
	            	lon = Double.parseDouble(uri.getQueryParameter( "PARAM_LON" ));
            	}  catch (NumberFormatException | NullPointerException e) {
            		lat = null;
				}
            	
            	try {
            		cursor = db.queryPoisInBounds(projection,
                			lat,
                			lon,
                			Double.parseDouble(uri.getQueryParameter( "PARAM_SOUTH" )),
                			Double.parseDouble(uri.getQueryParameter( "PARAM_WEST" )),
                			Double.parseDouble(uri.getQueryParameter( "PARAM_NORTH" )),
                			Double.parseDouble(uri.getQueryParameter( "PARAM_EAST" )),
                			selection, selectionArgs, sortOrder, uri.getQueryParameter( "PARAM_LIMIT" ));
            	}  catch (NumberFormatException | NullPointerException e) {
            		// A missing or non-numeric bound is reported as an invalid parameter rather
            		// than a crash.
            		throw new IllegalArgumentException( "invalid param: " + uri );
				}
            	
            	break;
            	
            // Asks the server which categories changed and returns only those whose local copy is
            // older, as rows of (_data23 type, _data24 modified time).
            case POI_CATEGORIES_FROM_REMOTE: {
            	final String serial = uri.getQueryParameter( "PARAM_SERIAL" );

				final MatrixCursor mCursor = new MatrixCursor(new String[] {
            		"_data23",
            		"_data24"
            	});
				
				UrlFetcher fetcher = new UrlFetcher();

        		fetcher.addUrl(String.format("https://%s/places/client_updates/new_poi.php", "alpha.places-host.example"));
        		fetcher.addUrl(String.format("https://%s/places/client_updates/new_poi.php", "beta.places-host.example"));
        		fetcher.addUrl(String.format("https://%s/places/client_updates/new_poi.php", "gamma.places-host.example"));
        		fetcher.post = true;
            	fetcher.connectTimeout = 500;
		        fetcher.readTimeout = 60000;
		        fetcher.doInput = true;
		        
		        // Without PARAM_SERIAL the request is still sent, just with no serial parameter.
		        if ( serial != null )
		        	fetcher.params.pairs.add(new UrlFetcher.NameValuePair("serial", serial));

				// A failed request leaves the cursor empty but non-null, so callers see zero rows
				// instead of null.
				if (fetcher.execute()) {
					try
                	{
                		String response = fetcher.getResponse();

                		final JSONObject json = new JSONObject(response);
                		// The status is read as a string and parsed, so both "200" and 200 in the
                		// JSON are accepted.
                		final int status = Integer.parseInt(json.getString("code"));
                		
                		if ( status == 200 ) {
                			final JSONArray poi_list = json.getJSONArray("poi_list");
                			final int size = poi_list.length();
                			for ( int i = 0; i < size; ++i ) {
                				// A malformed entry is logged and skipped; the other entries are
                				// still checked.
                				try {
                					final JSONObject poi_item = poi_list.getJSONObject( i );
                					final int type = Integer.parseInt(poi_item.getString( "type" ));
                					final long timestamp = Long.parseLong(poi_item.getString( "modified" ));
                					
                					// Example: if the server reports type 5 modified at 1000 and
                					// the helper says the local record is older, one row (5, 1000)
                					// is added.
                					if ( db.isPoiCategoryOutdated( type, timestamp ) ) {
	                					// local poi_category info is old
                						mCursor.addRow( new Object[] {
	                						type,
	                						timestamp
	                					} );
	                				}
                				} catch ( JSONException | NumberFormatException e ) {
                					e.printStackTrace();
                				}
                			}
                		} else {
                			// A non-200 code carries a message that is only logged; the cursor
                			// stays empty.
                			final String message = json.getString( "message" );
                			Log.w("PoiService", "Code: " + status + " Msg: " + message);
                		}
                	} catch ( JSONException | NumberFormatException e ) {
                		e.printStackTrace();
                	}
				}
				
               	cursor = mCursor;
            	
            } break;
            
			case POI_CATEGORY_STATUS:
				try {
	            	// Reads the local poi_category record for the numeric id in the path.
	            	cursor = db.queryPoiCategory(Long.parseLong(uri.getLastPathSegment()), projection);
            	}  catch (NumberFormatException | NullPointerException e) {
            		throw new IllegalArgumentException( "invalid item: " + uri );
				}
				break;
            	
			default:
				throw new IllegalArgumentException( "unsupported query for: " + uri );
		}
		
		final Context context = getContext();
        // Pointing every cursor at POI_URI ties it to the notifyChange calls made by insert and
        // update.
        if (context != null && cursor != null) {
            cursor.setNotificationUri(context.getContentResolver(), PoiContract.PoiColumns.POI_URI);
        }
		
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rows_updated = 0;
		
		switch ( uriMatcher.match( uri ) ) {
			// Applies the caller's values and selection to the poi table inside a transaction;
			// endTransaction commits only if setTransactionSuccessful was reached.
			case POIS: {
				SQLiteDatabase database = db.getWritableDatabase();
				
				try {
					database.beginTransaction();

					rows_updated = database.update("poi", values, selection, selectionArgs);
	
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			} break;
			
			// Sets the _data27 level for every POI of one category; the values passed in by the
			// caller are not used.
			case POI_BY_POIBASE_CATEGORY: {
				final String poi_category = uri.getLastPathSegment();
				if (poi_category == null)
					throw new IllegalArgumentException( "unsupported update for: " + uri );
				
				// update the poi visibility according to app screen visibility
				final boolean on_screen = "1".equals(uri.getQueryParameter( "PARAM_VISIBILITY" ));
				// The matcher guarantees digits, so this parses unless the number is out of int
				// range.
				final int category = Integer.parseInt(poi_category);
				
				// per-category visibility level, 100 when hidden
				ContentValues values1 = new ContentValues(1);
				if (on_screen) {
					// Example: category 7897 on screen gets 9.5, category 10000007 gets 16.0, and
					// a category not listed gets 4.0.
					switch (category) {
						case 5540:
							values1.put("_data27", 12.5);
							break;
						case 7897:
						case 9719:
							values1.put("_data27", 9.5);
							break;
						case 10000001:
						case 10000005:
						case 10000009:
							values1.put("_data27", 13.0);
							break;
						case 10000007:
							values1.put("_data27", 16.0);
							break;
						default:
							values1.put("_data27", 4.0);
							break;
					}
				} else {
					values1.put("_data27", 100.0);
				}
				
				String where = "_data23 = ?";
				String[] whereArgs;
				// The category placeholder always comes first, so its argument must be first in
				// whereArgs.
				if (selection == null) {
					whereArgs = new String[] { Integer.toString(category) };
				} else {
					where = String.format("(%s) AND (%s)", "_data23 = ?", selection);
					// A selection without arguments still needs the category argument alone.
					if (selectionArgs != null && selectionArgs.length > 0) {
						whereArgs = new String[selectionArgs.length + 1];
						whereArgs[0] = Integer.toString(category);
						System.arraycopy(selectionArgs, 0, whereArgs, 1, selectionArgs.length);
					} else {
						whereArgs = new String[] { Integer.toString(category) };
					}
				}
				
				// Runs without an explicit transaction, unlike the POIS branch.
				rows_updated = db.getWritableDatabase().update("poi", values1, where, whereArgs);
			} break;
				
			// Recomputes distance columns against the current route: clears _data28 on all rows,
			// then fills distances for each corridor and mile-marker box.
			case POI_CORRIDOR:
            	// rebuild corridor first
				try {
					// A failure to start the transaction is only logged, and the updates below
					// still run.
					db.getWritableDatabase().beginTransaction();
				} catch (SQLiteException | IllegalStateException e) {
					e.printStackTrace();
				}
				try {
            		ContentValues values1 = new ContentValues(1);
            		values1.putNull("_data28");
            		// Null values, selection and args clear _data28 on every poi row before
            		// recomputing.
            		db.getWritableDatabase().update("poi", values1, null, null);
            		
	            	// rows_updated sums the rows touched per bounding box, so a row inside two
	            	// boxes counts twice.
	            	for (LatLonBounds bounds : RouteRepository.getInstance2().getCorridorBounds()) {
	            		rows_updated += db.updateCorridorDistances(bounds.southwest.latitude,
	                			bounds.southwest.longitude,
	                			bounds.northeast.latitude,
	                			bounds.northeast.longitude);
	            	}
	            	for (LatLonBounds bounds : RouteRepository.getInstance2().getMileMarkerBounds()) {
	            		rows_updated += db.updateMileMarkerDistances(bounds.southwest.latitude,
	                			bounds.southwest.longitude,
	                			bounds.northeast.latitude,
	                			bounds.northeast.longitude);
	            	}
	            	
	            	try {
						// Marks the clear-and-recompute batch successful so endTransaction in the
						// finally block commits it instead of rolling back.
						db.getWritableDatabase().setTransactionSuccessful();
					} catch (SQLiteException | IllegalStateException e) {
						e.printStackTrace();
					}
            	} finally {
            		db.endTransaction();
            	}
            	
				break;

			default:
				throw new IllegalArgumentException( "unsupported update for: " + uri );
		}

		// Zero affected rows sends no change notification.
		if (rows_updated > 0) {
	    	final Context context = getContext();
	        if (context != null) {
	            context.getContentResolver().notifyChange(PoiContract.PoiColumns.POI_URI, null);
	        }
	    }

		return rows_updated;
	}
    
	/**
	 * Fetches one POI's details by external id, writes them into the local row and returns that
	 * row read back with the given projection; returns null on any request, status or parse
	 * failure.
	 */
	public final Cursor queryRemotePoi(final String poi_ext_id, String[] projection) {
		Cursor result = null;
		
		UrlFetcher fetcher = new UrlFetcher();

		fetcher.addUrl(String.format("https://%s/places/", "alpha.places-host.example"));
		fetcher.addUrl(String.format("https://%s/places/", "beta.places-host.example"));
		fetcher.addUrl(String.format("https://%s/places/", "gamma.places-host.example"));
        // Unlike the category calls this is a GET, with the id as the only parameter.
        fetcher.post = false;
        
        fetcher.params.pairs.add(new UrlFetcher.NameValuePair("id", poi_ext_id));
        
        fetcher.connectTimeout = 500;
		fetcher.readTimeout = 60000;
		fetcher.doInput = true;
        
        if (fetcher.execute()) {
        	String response = fetcher.getResponse();
        	
        	try
        	{
        		final JSONObject json = new JSONObject(response);
        		// This endpoint reports its result under "status", not "code" as the category
        		// endpoint does.
        		final int status = Integer.parseInt(json.getString("status"));
        		
        		if ( status == 200 ) {
        			final JSONObject detail = json.getJSONObject("details");
    				
    				// lat and lng are required: a missing or non-numeric value throws and skips
    				// the whole update.
    				ContentValues values = new ContentValues(11);

    				values.put("_data1", Double.parseDouble(detail.getString( "lat" )));
    				values.put("_data2", Double.parseDouble(detail.getString( "lng" )));

    				putString(values, "_data3", detail, "name");
    				putString(values, "_data6", detail, "addr");
    				putString(values, "_data9", detail, "city");
    				// putString returns false when "region" is absent, so "state" is only used as
    				// the fallback.
    				if (!putString(values, "_data10", detail, "region"))
    					putString(values, "_data10", detail, "state");
    				putString(values, "_data11", detail, "zip");
    				putString(values, "_data13", detail, "phone");
    				putInteger(values, "_data22", detail, "chain");
    				putString(values, "_data30", detail, "sid");
    				
    				putLong(values, "_data24", detail, "modified");
    				
    				putInteger(values, "_data100", detail, "wifi");
    				putInteger(values, "_data101", detail, "idle");
    				putInteger(values, "_data102", detail, "scale");
    				putInteger(values, "_data103", detail, "service");
    				putInteger(values, "_data104", detail, "wash");
    				putInteger(values, "_data105", detail, "showers");
    				putInteger(values, "_data106", detail, "parking_spaces");
    				putInteger(values, "_data106a", detail, "parking_spaces_available");
    				// putLong also returns true after storing null, hence the null check before
    				// scaling; e.g. 1200 becomes 1200000.
    				if (putLong(values, "_data106b", detail, "parking_spaces_timestamp") && values.getAsLong("_data106b") != null)
    					values.put("_data106b", values.getAsLong("_data106b") * 1000L);
    				putString(values, "_data107", detail, "restaurants");
    				putDouble(values, "_data108", detail, "unleaded");
    				putDouble(values, "_data109", detail, "midgrade");
    				putDouble(values, "_data110", detail, "premium");
    				putDouble(values, "_data111", detail, "diesel");
    				
    				putInteger(values, "_data200", detail, "survey_is_open");
    				if (putLong(values, "_data201", detail, "survey_timestamp") && values.getAsLong("_data201") != null)
    					values.put("_data201", values.getAsLong("_data201") * 1000L);

    				// Stamps the fetch time that insert compares with MAX_AGE_MILLIS.
    				values.put("_data25", System.currentTimeMillis());
    				
    				// A non-numeric external id throws NumberFormatException here, caught below,
    				// so the method returns null.
    				final long new_id = Long.parseLong(poi_ext_id);
    				// When the update does not touch exactly one row, resetPoi is called with the
    				// same id.
    				if (db.updatePoi(values, new_id) != 1) {
    	        		db.resetPoi(new_id);
    	        	}
    				
    				result = db.queryPoiByStoreId( new_id, projection );
        		}
        	} catch ( JSONException | NumberFormatException e ) {
        		e.printStackTrace();
        	}
        }
        
        return result;
	}
	
	/**
	 * Streams a JSON array of POIs into the poi table, tagging every row with the given type;
	 * returns true only if the whole array was read.
	 */
	public final boolean importPois(final InputStream in, final int type, final long size) {
		final Context context = getContext();
        if (context != null) {
			boolean result = false;
			
			try {
				try {
					// A failure to begin the transaction is logged and the import continues.
					db.getWritableDatabase().beginTransaction();
				} catch (SQLiteException | IllegalStateException e) {
					e.printStackTrace();
				}
				// Indexes are turned off for the bulk insert and turned back on in the outer
				// finally, whatever happens.
				db.setIndexesEnabled(false);
				// The stream is decoded as UTF-8 through ProgressReader, which broadcasts progress
				// using type and size.
				final JsonReader reader = new JsonReader(new ProgressReader(context, in, "UTF-8", type, size));
				try {
				    reader.beginArray();
				    while (reader.hasNext()) {
				        reader.beginObject();
				        // Fields reset for each object so values never carry over from the
				        // previous entry.
				        Double lat = null;
				    	Double lon = null;
				    	Integer category = null;
				    	Long id = null; 
				    	String sid = null;
				        while (reader.hasNext()) {
				        	// Each field is read inside its own try, so one bad value does not
				        	// abandon the object.
				        	try {
					            switch (reader.nextName()) {
					                case "id":
					                    // JSON null is consumed and leaves the field null.
					                    if (reader.peek() == JsonToken.NULL)
					                    	reader.skipValue();
					                    else
					                    	id = Long.parseLong(reader.nextString());
					                    break;
					                case "lat":
					                    if (reader.peek() == JsonToken.NULL)
					                    	reader.skipValue();
					                    else
					                    	lat = Double.parseDouble(reader.nextString());
					                    break;
					                case "lng":
					                	if (reader.peek() == JsonToken.NULL)
					                    	reader.skipValue();
					                    else
					                    	lon = Double.parseDouble(reader.nextString());
					                    break;
					                case "chain":
					                	if (reader.peek() == JsonToken.NULL)
					                    	reader.skipValue();
					                    else
					                    	category = Integer.parseInt(reader.nextString());
					                    break;
					                    
					                case "sid":
					                	if (reader.peek() == JsonToken.NULL)
					                    	reader.skipValue();
					                    else
					                    	sid = reader.nextString();
					                    break;
					                    
					                // Unknown keys are skipped with their whole value, nested
					                // objects included.
					                default:
					                	reader.skipValue();
					                	break;
					            }
				        	} catch (IllegalStateException | NumberFormatException e) {
				        		e.printStackTrace();
				        		// A NumberFormatException arises after nextString has already
				        		// consumed the value, so only IllegalStateException (value not a
				        		// string-like token) needs an explicit skip to stay aligned.
				        		if (e instanceof IllegalStateException)
				        			reader.skipValue();
				        	}
				        }
				        
				        // Entries missing id, lat or lng are dropped silently; chain and sid are
				        // optional and stored as null when absent.
				        if (id != null && lat != null && lon != null) {
				        	ContentValues values = new ContentValues(4);
					        values.put("_data23", type);
					        values.put("_data15", id);
					        values.put("_data1", lat);
					        values.put("_data2", lon);
					        if (category == null)
					        	values.putNull("_data22");
					        else
					        	values.put("_data22", category);
					        if ( sid == null )
				        		values.putNull("_data30");
				        	else
				        		values.put("_data30", sid);
					        // A failed insert is only logged and the import continues with the
					        // next entry.
					        if (db.insertPoi(values) == -1L)
			        			Log.e("RouteLib_ERROR", "error inserting: " + values.toString());
				        }
				        reader.endObject();
				    }
				    reader.endArray();
				    // Reached only after the closing bracket; any exception before this leaves
				    // result false and the transaction unmarked, so it rolls back.
				    result = true;
				    
				    try {
						db.getWritableDatabase().setTransactionSuccessful();
					} catch (SQLiteException | IllegalStateException e) {
						e.printStackTrace();
					}
				} finally {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException | IllegalStateException e) {
				e.printStackTrace();
			} finally {
				// Runs even when the import fails, so the helper is never left with indexes off or
				// a transaction open.
				db.setIndexesEnabled(true);
				db.endTransaction();
			}
			return result;
        }
        // Without a Context nothing is read from the stream.
        return false;
	}
	
	/**
	 * Wraps the download stream to broadcast the import's percent progress for one category,
	 * throttled in time.
	 */
	public static final class ProgressReader extends InputStreamReader {

		/**
		 * Local broadcasts stay inside this app's process.
		 */
		public final LocalBroadcastManager broadcaster;
		
		public final int category;
	    public final long totalBytes;
	    /**
	     * Accumulates the count returned by each read call and is compared with totalBytes.
	     */
	    public long bytesRead;

	    /**
	     * Starts at construction, so the first broadcast comes no sooner than 2 seconds after the
	     * reader is created.
	     */
	    public long lastProgressTime;

	    public ProgressReader(final Context context, final InputStream in, final String charset, final int category, final long totalBytes) throws UnsupportedEncodingException {
	        super(in, charset);
	        
	        broadcaster = LocalBroadcastManager.getInstance(context.getApplicationContext());
	        
	        this.category = category;
	        this.totalBytes = totalBytes;
	        this.bytesRead = 0L;
	        
	        lastProgressTime = SystemClock.elapsedRealtime();
	    }

	    @Override
	    public int read(char cbuf[], int off, int len) throws IOException {
	        int read = super.read(cbuf, off, len);
	        if (read > 0) {
		        bytesRead += read;
		        // Skips the broadcast when the count equals the total exactly.
		        if (bytesRead != totalBytes) {
		        	// report progress at most every 2 seconds
		        	if (SystemClock.elapsedRealtime() - lastProgressTime >= 2*1000L) {
		        		// Example: 250 counted of a total of 1000 gives 25.0, sent as the int 25.
		        		Double progress_percent = (double) bytesRead / (double) totalBytes * 100;
		        		Intent out = new Intent("com.albetia.smartbusroute4.services.broadcast.pois_intent_service")
	                		.putExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_category_update", category)
	                		.putExtra( "com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_category_update_progress", progress_percent.intValue() );
	                	broadcaster.sendBroadcast(out);
	                	
	                	// Reset only after a broadcast, so reads closer than 2 seconds apart send
	                	// nothing.
	                	lastProgressTime = SystemClock.elapsedRealtime();
		        	}
		        }
	        }
	        return read;
	    }
	}

	/**
	 * Copies one JSON value into a column as a double; returns true when the key exists and either
	 * null or a parsed number was stored, false when the key is absent or unparseable.
	 */
	public final boolean putDouble(ContentValues values, String poiColumn, JSONObject detail, String key) {
		if(detail.has( key )) {
			if (detail.isNull( key ))
				values.putNull( poiColumn );
			else {
				try {
					// Reading via getString accepts both numbers and numeric strings, e.g. "3.5"
					// or 3.5 both store 3.5.
					values.put(poiColumn, Double.parseDouble(detail.getString( key )));
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Same contract as putDouble but parses an int; a value like "3.5" fails parsing and returns
	 * false without touching the column.
	 */
	public final boolean putInteger(ContentValues values, String poiColumn, JSONObject detail, String key) {
		if(detail.has( key )) {
			if (detail.isNull( key ))
				values.putNull( poiColumn );
			else {
				try {
					values.put(poiColumn, Integer.parseInt(detail.getString( key )));
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Same contract as putDouble but parses a long; queryRemotePoi relies on its true result also
	 * covering a stored null.
	 */
	public final boolean putLong(ContentValues values, String poiColumn, JSONObject detail, String key) {
		if(detail.has( key )) {
			if (detail.isNull( key ))
				values.putNull( poiColumn );
			else {
				try {
					values.put(poiColumn, Long.parseLong(detail.getString( key )));
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Same contract as the numeric helpers without parsing; a present non-null value is stored as
	 * text.
	 */
	public final boolean putString(ContentValues values, String poiColumn, JSONObject detail, String key) {
		if(detail.has( key )) {
			if (detail.isNull( key ))
				values.putNull( poiColumn );
			else {
				try {
					values.put(poiColumn, detail.getString( key ));
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}
			return true;
		}
		return false;
	}

}
