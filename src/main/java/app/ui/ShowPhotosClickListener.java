/*
 * Opens the photo screen for the current destination place, passing the place and a copy of the
 * photo metadata as intent extras. When the metadata is null, a short toast says that no photos
 * are available.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.PlacesPhotoActivity;

import java.util.ArrayList;

public final class ShowPhotosClickListener implements View.OnClickListener {

	public final MainActivity activity;

	public ShowPhotosClickListener(MainActivity activity) {
		this.activity = activity;
	}

	// To launch the Photo Screen
	@Override
	public void onClick(View view) {
		MainActivity activity = this.activity;
		if (activity.photoMetadata == null) {
			Toast.makeText(activity, "No photos are available for this POI", Toast.LENGTH_SHORT).show();
		} else {
			activity.startActivity(
				new Intent(activity, PlacesPhotoActivity.class)
					.putExtra("com.albetia.smartbusroute4.PlacesPhotoActivity.extra.teltaVex", activity.destinationPlace)
					.putParcelableArrayListExtra("com.albetia.smartbusroute4.PlacesPhotoActivity.extra.photoMetadatas", new ArrayList<>(activity.photoMetadata))
			);
		}
	}
}
