package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.InfocardFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerClickListener implements View.OnClickListener {
    @NonNull
    public final InfocardFragment fragment;

    public DatePickerClickListener(@NonNull final InfocardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        final Context context = v.getContext();
        final DatePicker datePicker = new DatePicker(context);

        if (fragment.reportCalendar != null) {
            datePicker.updateDate(
                fragment.reportCalendar.get(Calendar.YEAR),
                fragment.reportCalendar.get(Calendar.MONTH),
                fragment.reportCalendar.get(Calendar.DAY_OF_MONTH));
        }

        // Only allow historical date selection
        datePicker.setMaxDate(new Date().getTime());

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.infocard_report_date_hint);
        builder.setView(datePicker);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.action_select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                fragment.reportCalendar = Calendar.getInstance();
                fragment.reportCalendar.set(
                    Calendar.YEAR,
                    datePicker.getYear());
                fragment.reportCalendar.set(
                    Calendar.MONTH,
                    datePicker.getMonth());
                fragment.reportCalendar.set(
                    Calendar.DAY_OF_MONTH,
                    datePicker.getDayOfMonth());
                fragment.dateText.setText(fragment.formatDateTime(fragment.reportCalendar.getTime()));      }
        });
        builder.show();
    }
}
