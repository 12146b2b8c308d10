/*
 * Submits the problem report composed in an InfocardFragment when its dialog button is clicked,
 * then resets the form and confirms with a dialog. The subject position, date, description and
 * Street View position are enqueued through TripStatsJobIntentService, with empty or sentinel
 * values turned into null. The confirmation dialog is closed through OK. Its OkClickListener uses
 * this instance's save flag to either redisplay the card or close it.
 */
package com.albetia.smarttruckroute4;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import androidx.appcompat.app.AlertDialog;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import app.route.map.MapUtils;

import java.util.Calendar;

public class ReportSaveListener implements DialogInterface.OnClickListener {

    public final InfocardFragment fragment;
    public final Activity activity;
    /**
     * Decides what follows the confirmation dialog: true redisplays the card's content, and false
     * closes the card.
     */
    public final boolean save;

    public ReportSaveListener(InfocardFragment fragment, Activity activity, boolean save) {
        this.fragment = fragment;
        this.activity = activity;
        this.save = save;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The spinner position itself is sent as the subject, so the report depends on the
        // spinner's item order.
        int resourceId =fragment.subjectSpinner.getSelectedItemPosition();
        Calendar calendar = fragment.reportCalendar;
        // When no date was chosen, null is sent rather than a time.
        Long dateTime = calendar != null ? calendar.getTimeInMillis() : null;
        String description = fragment.bodyEdit.getText().toString().trim();

        StreetViewJobIntentService.StreetViewPosition panoPositon = fragment.streetViewPosition;
        String panoId = null;
        Float heading = null;
        if (panoPositon != null) {
            panoId = panoPositon.panoId;
            heading = panoPositon.heading;
        }
        // A pendingReportId of -1 means no report is in progress and is sent as null; an empty
        // trimmed description is also sent as null.
        TripStatsJobIntentService.enqueueInsertFailedReport(activity, fragment.reportPosition,
                fragment.pendingReportId == -1 ? null : fragment.pendingReportId,
                panoId, heading, dateTime, resourceId, TextUtils.isEmpty(description) ? null : description);

        // Every form field is reset, including pendingReportId back to -1, so the next report
        // starts fresh.
        fragment.streetViewPosition = null;
        fragment.isComposing = false;
        fragment.subjectSpinner.setSelection(0);
        fragment.dateText.setText(null);
        fragment.reportTime = 0;
        fragment.reportCalendar = null;
        fragment.bodyEdit.setText(null);
        fragment.pendingReportId = -1;
        // The scroll is posted rather than run directly, so it happens on a later pass of the UI
        // thread, after the resets.
        fragment.scrollView.post(new ScrollToTopRunnable(this));

        // show saved dialog with icon
        String text = fragment.getString(R.string.warning_saved_report, "!@PLACEHOLDER@!");
        // The placeholder is 15 characters long, so the span from position to position + 15 covers
        // exactly that text with the icon; for example, a placeholder at index 10 spans 10 to 25.
        int position = TextUtils.indexOf(text, "!@PLACEHOLDER@!");
        SpannableString span = new SpannableString(text);
        Drawable icon = MapUtils.getTintedDrawable(activity, R.drawable.vec_ic_report_problem, null);
        // ImageSpan draws the drawable within its bounds, so the bounds are set to its intrinsic
        // size first.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        span.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), position, position + 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog is neither cancelable nor closed by outside touches, so it ends through OK
        // and its OkClickListener.
        builder.setCancelable(false);
        builder.setMessage(span);
        builder.setPositiveButton(android.R.string.ok, new OkClickListener(this));
        Dialog dialog1 = builder.create();
        dialog1.setCanceledOnTouchOutside(false);
        dialog1.show();
    }
}
