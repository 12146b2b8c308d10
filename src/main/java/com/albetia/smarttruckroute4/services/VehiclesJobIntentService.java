/*
 * Saves, updates and deletes vehicle profiles off the main thread through the vehicle content
 * provider. onHandleWork dispatches on the action. An insert writes the label and the vehicle's
 * JSON and, when the provider returns a positive row id, broadcasts that id with the label it was
 * given. An update rewrites only the JSON of an existing id, and a delete removes a row by id. Bad
 * input, JSON errors and SQL errors end the work silently, with no reply.
 */
package com.albetia.smarttruckroute4.services;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.Vehicle;

import app.teltavex.VehicleContract.VehicleColumns;

import org.json.JSONException;

/**
 * Background worker for saved vehicle profiles (VehiclePreferenceFragment). Profiles are written
 * through VehicleContentProvider: the label goes in _data3 and the vehicle JSON in _vdata1. A new
 * row id is sent back as the vehicles_intent_service broadcast.
 */
public class VehiclesJobIntentService extends JobIntentService {

    private static final String ACTION_INSERT_VEHICLE =
            "com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.action.insert_vehicle";
    private static final String ACTION_UPDATE_VEHICLE =
            "com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.action.update_vehicle";
    private static final String ACTION_DELETE_VEHICLE =
            "com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.action.delete_vehicle";
    /**
     * Missing ids read as -1, and both update and delete ignore any id that is not positive.
     */
    private static final String EXTRA_PARAM_ID =
            "com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.param_id";
    private static final String EXTRA_PARAM_LABEL =
            "com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.param_label";
    private static final String EXTRA_PARAM_VEHICLE =
            "com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.param_vehicle";

    private static final String RESULT_ACTION =
            "com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service";
    /**
     * The original label is sent with the new id, so a receiver can match the reply to the profile
     * it asked to save.
     */
    private static final String EXTRA_RESULT_ID =
            "com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.result_id";
    private static final String EXTRA_RESULT_ORIG_LABEL =
            "com.albetia.smartbusroute4.services.broadcast.vehicles_intent_service.extra.result_orig_label";

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final String action = intent.getAction();
        if (ACTION_INSERT_VEHICLE.equals(action)) {
            final String label = intent.getStringExtra(EXTRA_PARAM_LABEL);
            final Vehicle vehicle = intent.getParcelableExtra(EXTRA_PARAM_VEHICLE);
            // Both a label and a vehicle are required; without either, no row is written and no
            // broadcast is sent.
            if (label == null || vehicle == null) {
                return;
            }
            try {
                // A capacity of 2 matches the two columns written.
                final ContentValues values = new ContentValues(2);
                values.put("_data3", label);
                values.put("_vdata1", vehicle.toJson().toString());
                final Uri uri = getContentResolver().insert(VehicleColumns.CONTENT_URI, values);
                // A duplicate label (the column is UNIQUE) gives row id -1 and no broadcast.
                final long rowId = uri == null ? -1L : ContentUris.parseId(uri);
                // Only a positive id counts as a saved row, which excludes both -1 and 0.
                if (rowId > 0L) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RESULT_ACTION)
                            .putExtra(EXTRA_RESULT_ID, rowId)
                            .putExtra(EXTRA_RESULT_ORIG_LABEL, label));
                }
            } catch (JSONException | SQLException e) {
                e.printStackTrace();
            }
        } else if (ACTION_UPDATE_VEHICLE.equals(action)) {
            final long id = intent.getLongExtra(EXTRA_PARAM_ID, -1L);
            final Vehicle vehicle = intent.getParcelableExtra(EXTRA_PARAM_VEHICLE);
            if (id <= 0L || vehicle == null) {
                return;
            }
            try {
                final ContentValues values = new ContentValues(1);
                // Only the JSON column is written, so the row's label stays as it was.
                values.put("_vdata1", vehicle.toJson().toString());
                getContentResolver().update(ContentUris.withAppendedId(VehicleColumns.CONTENT_URI, id),
                        values, null, null);
            } catch (JSONException | SQLException e) {
                e.printStackTrace();
            }
        } else if (ACTION_DELETE_VEHICLE.equals(action)) {
            final long id = intent.getLongExtra(EXTRA_PARAM_ID, -1L);
            if (id > 0L) {
                // Deleting an id that has no row is not treated as an error; no result is sent
                // either way.
                getContentResolver().delete(ContentUris.withAppendedId(VehicleColumns.CONTENT_URI, id),
                        null, null);
            }
        }
    }
}
