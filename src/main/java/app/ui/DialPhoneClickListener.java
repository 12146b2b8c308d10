/*
 * Clickable span that opens the phone dialer with the span's target number filled in, using the
 * owning adapter's fragment. ACTION_DIAL only prefills the number and does not place the call. If
 * no app handles the intent, the error is logged and a long toast is shown.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.albetia.smartbusroute4.R;

public class DialPhoneClickListener extends NearbyPoisFragment.StringClickableSpan {

	public final NearbyPoisFragment.PoiAdapter owner;

	public DialPhoneClickListener(NearbyPoisFragment.PoiAdapter owner, String phone) {
		super(phone);
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		try {
			owner.fragment.startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + target)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(view.getContext(), R.string.error_no_app_available, Toast.LENGTH_LONG).show();
		}
	}
}
