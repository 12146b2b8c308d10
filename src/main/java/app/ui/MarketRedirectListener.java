/*
 * Opens the app's store page like MarketLaunchListener, but it takes the activity from the
 * MainActivityReceiver it holds and then cancels the dialog.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

import java.util.Objects;

public final class MarketRedirectListener implements DialogInterface.OnClickListener {
  public final MainActivityReceiver receiver;


  @Override
  public final void onClick(DialogInterface dialogInterface,
      int position) {
    MainActivityReceiver receiver = this.receiver;
    Objects.requireNonNull(receiver);
    try {
      Uri uri = Uri.parse(new StringBuilder()
          .append("market://details?id=")
          .append(receiver.activity.getPackageName())
          .toString());
      receiver.activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
    // Reached both after a successful launch and after the caught exception, so the dialog closes
    // in both cases.
    dialogInterface.cancel();
  }

  public MarketRedirectListener(MainActivityReceiver receiver) {
    this.receiver = receiver;
  }
}
