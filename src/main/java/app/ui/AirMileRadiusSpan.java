/*
 * Clickable text span in the info card that asks the user for a radius and passes it, converted to
 * meters, to the fragment's listener through onTeltaVexRadius. A click builds an alert dialog with
 * one entry field and takes kilometers or miles from SettingsPrefs.isUseMetric. The positive
 * button's handler is replaced once the dialog is shown, so an empty entry can keep the dialog
 * open. The place the radius belongs to is read from the fragment when the user confirms, not when
 * the span is clicked.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.teltavex.Placemark;
import app.lookup.DoubleEditTextDialogHelper;
import app.settings.SettingsPrefs;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.TrulosLoad;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.InfocardFragment;

public class AirMileRadiusSpan extends ClickableSpan {
    /**
     * Info card whose trulosLoad, placemark and teltaVex supply the place, and whose listener
     * receives the radius.
     */
    public final InfocardFragment fragment;

    public AirMileRadiusSpan(InfocardFragment infocardFragment) {
        this.fragment = infocardFragment;
    }

    @Override
    public void onClick(final View view) {
        final Context context = view.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The same unit setting picks the title, the hint and the conversion factor, so the number
        // the user types is scaled in the unit they were shown.
        int title = SettingsPrefs.isUseMetric(context) ? R.string.air_mile_radius_kilometers_title : R.string.air_mile_radius_miles_title;
        builder.setTitle(title);
        builder.setPositiveButton(17039370, null);
        builder.setNegativeButton(17039360, null);
        AlertDialog create = builder.create();
        // The helper wraps the dialog and exposes two fields. Only keyEditText is used here, and
        // valueEditText is hidden further down.
        final DoubleEditTextDialogHelper doubleEditTextDialogHelper = new DoubleEditTextDialogHelper(create);
        doubleEditTextDialogHelper.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // A listener set on the button itself after show replaces AlertDialog's automatic
                // dismiss on click. The dialog then closes only through the cancel call below.
                doubleEditTextDialogHelper.getButton(-1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TeltaVex teltaVex;
                        String text = doubleEditTextDialogHelper.keyEditText.getText().toString();
                        // Empty input shows an error toast and returns before the cancel, so the
                        // dialog stays open for another try.
                        if (TextUtils.isEmpty(text)) {
                            Toast.makeText(view.getContext(), (int) R.string.air_mile_radius_error, 0).show();
                            return;
                        }
                        // The dialog closes before parsing. A non-numeric entry therefore closes
                        // it without sending a radius, and the exception is only printed.
                        doubleEditTextDialogHelper.dialog.cancel();
                        // The place is chosen from the load origin first, then the placemark, then
                        // teltaVex; with none of them, no circle is drawn.
                        TrulosLoad trulosLoad = AirMileRadiusSpan.this.fragment.trulosLoad;
                        if (trulosLoad != null) {
                            teltaVex = trulosLoad.origin;
                        } else {
                            Placemark placemark = AirMileRadiusSpan.this.fragment.placemark;
                            if (placemark != null) {
                                teltaVex = placemark.teltaVex;
                                if (teltaVex == null) {
                                    TeltaVex.Builder placeBuilder = new TeltaVex.Builder();
                                    placeBuilder.position = placemark.position;
                                    teltaVex = placeBuilder.build();
                                }
                            } else {
                                teltaVex = AirMileRadiusSpan.this.fragment.teltaVex != null ? AirMileRadiusSpan.this.fragment.teltaVex : null;
                            }
                        }
                        // A load whose origin is null also ends here, and nothing is sent.
                        if (teltaVex != null) {
                            try {
                                double value = Double.parseDouble(text);
                                // Example: 5 in metric becomes 5000 m, and 5 with miles becomes
                                // 8046.7 m (5 × 1609.34).
                                double meters = Double.valueOf(SettingsPrefs.isUseMetric(view.getContext()) ? value * 1000.0d : value * 1609.34d);
                                AirMileRadiusSpan.this.fragment.listener.onTeltaVexRadius(teltaVex, meters);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
        doubleEditTextDialogHelper.keyEditText.setHint(SettingsPrefs.isUseMetric(context) ? R.string.air_mile_radius_kilometers_hint : R.string.air_mile_radius_miles_hint);
        doubleEditTextDialogHelper.keyEditText.setInputType(8194);
        // Only one number is needed, so the helper's second field is hidden.
        doubleEditTextDialogHelper.valueEditText.setVisibility(8);
        doubleEditTextDialogHelper.dialog.show();
    }
}
