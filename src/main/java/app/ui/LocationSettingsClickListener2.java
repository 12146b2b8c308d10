package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.albetia.smarttruckroute4.MainActivity;

public final
class LocationSettingsClickListener2
    implements DialogInterface.OnClickListener
{
    @NonNull
    public final MainActivity activity;

    public LocationSettingsClickListener2(@NonNull final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface data, int which) {
        try {
            activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
