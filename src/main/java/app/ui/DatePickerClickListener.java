package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.NonNull;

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

        if (fragment.selectedDate != null) {
            datePicker.updateDate(
                fragment.selectedDate.get(Calendar.YEAR),
                fragment.selectedDate.get(Calendar.MONTH),
                fragment.selectedDate.get(Calendar.DAY_OF_MONTH));
        }

        // Only allow historical date selection
        datePicker.setMaxDate(new Date().getTime());

        final c.b.c.k.a_2 builder = new c.b.c.k.a_2(context);
        builder.k(R.string.infocard_report_date_hint);
        builder.a.u = datePicker;
        builder.a.t = 0;
        builder.e(android.R.string.cancel, null);
        builder.i(R.string.action_select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                fragment.selectedDate = Calendar.getInstance();
                fragment.selectedDate.set(
                    Calendar.YEAR,
                    datePicker.getYear());
                fragment.selectedDate.set(
                    Calendar.MONTH,
                    datePicker.getMonth());
                fragment.selectedDate.set(
                    Calendar.DAY_OF_MONTH,
                    datePicker.getDayOfMonth());
                fragment.dateText.setText(fragment.formatDate(fragment.selectedDate.getTime()));      }
        });
        builder.l();
    }
}
