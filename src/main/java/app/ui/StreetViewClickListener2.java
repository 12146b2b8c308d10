package app.ui;

import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.RouteDetailsFragment;

public class StreetViewClickListener2
    extends RouteDetailsFragment.RouteItemClickListener
{
    @NonNull
    public final RouteDetailsFragment.RouteDetailsAdapter adapter;

    public StreetViewClickListener2(
        @NonNull final RouteDetailsFragment.RouteDetailsAdapter adapter,
        @NonNull final RouteDetailsFragment.RouteDetailsAdapter.RouteItem item)
    {
        super(item);
        this.adapter = adapter;
    }

    @Override
    public void onClick(final View v) {
        if (Boolean.TRUE.equals(item.streetViewAvailable)) {
            RouteDetailsFragment.openStreetView(
                adapter.fragment,
                item.teltaVex,
                item.streetViewInfo);
        } else {
            Toast.makeText(v.getContext(),
                R.string.warning_street_view_unavailable,
                Toast.LENGTH_SHORT)
                .show();
        }
    }
}
