/*
 * Clickable span that opens the dialer with its phone text filled in, started through the
 * enclosing fragment of the adapter. If no app handles ACTION_DIAL, it prints the error and shows
 * a long toast.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.albetia.smartbusroute4.R;

public class PhoneDialSpan extends NearbyTrulosLoadsFragment.StringClickableSpan {
  public final NearbyTrulosLoadsFragment.TrulosLoadAdapter adapter;

  public PhoneDialSpan(NearbyTrulosLoadsFragment.TrulosLoadAdapter adapter, String phone) {
    super(phone);
    this.adapter = adapter;
  }

  @Override
  public void onClick(View widget) {
    try {
      // For example, 555-1234 becomes tel:555-1234. ACTION_DIAL only fills in the number and
      // leaves placing the call to the user.
      String phone = String.format("tel:%s", text);
      Intent intent = new Intent(Intent.ACTION_DIAL).setData(Uri.parse(phone));
      this.adapter.fragment.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
      Toast.makeText(widget.getContext(), R.string.error_no_app_available, Toast.LENGTH_LONG)
          .show();
    }
  }
}
