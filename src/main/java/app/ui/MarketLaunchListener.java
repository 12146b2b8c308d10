package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.albetia.smarttruckroute4.MainActivity;

import java.util.Objects;

public final class MarketLaunchListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;


  @Override
  public final void onClick(DialogInterface dialogInterface,
      int position) {
    Activity activity = this.activity;
    Objects.requireNonNull(activity);
    // If no installed app handles the market scheme, the ActivityNotFoundException is swallowed
    // and the tap has no visible effect. This listener never cancels the dialog itself.
    try {
      Uri uri = Uri.parse(new StringBuilder()
          .append("market://details?id=")
          .append(activity.getPackageName())
          .toString());
      Intent searchIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
      activity.startActivity(searchIntent);
    } catch (ActivityNotFoundException ignored) {
    }
  }

  public MarketLaunchListener(MainActivity activity) {
    this.activity = activity;
  }
}
