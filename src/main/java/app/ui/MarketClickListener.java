package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.albetia.smarttruckroute4.MainActivity;

public final
class MarketClickListener
    implements DialogInterface.OnClickListener
{
    @NonNull
    public final MainActivity activity;

    public MarketClickListener(@NonNull final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface data, int which) {
        try {
            activity.startActivity(new Intent("android.intent.action.VIEW")
                .setData(Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // no store app available
        }
    }
}
