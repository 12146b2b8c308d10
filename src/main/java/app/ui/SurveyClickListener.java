package app.ui;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

import app.teltavex.RouteRepository;
import app.route.map.MapUtils;

public final class SurveyClickListener
    implements DialogInterface.OnClickListener
{
    @NonNull
    public final MainActivityReceiver owner;

    @NonNull
    public final TeltaVex place;

    public SurveyClickListener(@NonNull MainActivityReceiver owner, @NonNull TeltaVex place) {
        this.owner = owner;
        this.place = place;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        final RouteRepository repository = RouteRepository.getInstance2();
        final String url = new Uri.Builder()
            .scheme("https")
            .authority("portal.example")
            .path("surveys/index.php")
            .appendQueryParameter("page", "ParkingSpaceSurvey")
            .appendQueryParameter("serial", repository.getHashedSerial("ttt"))
            .appendQueryParameter("poi_id", place.id)
            .build().toString();
        MapUtils.openUrl(owner.activity, url, R.string.error_no_app_available);
    }
}
