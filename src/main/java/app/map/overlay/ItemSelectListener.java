package app.map.overlay;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import com.albetia.smarttruckroute4.services.TrulosJobIntentService;

public final
class ItemSelectListener
    implements DialogInterface.OnClickListener
{
    @NonNull
    public final LoadPickupFragment.Host host;

    @NonNull
    public final ArrayAdapter adapter;

    public ItemSelectListener(@NonNull LoadPickupFragment.Host host, @NonNull ArrayAdapter adapter) {
        this.host = host;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        final Context context = host.fragment.getContext();
        if (context != null) {
            final Bundle bundle = (Bundle)adapter.getItem(whichButton);
            if (bundle != null && bundle.containsKey("_data14")) {
                final String id = bundle.getString("_data14");
                TrulosJobIntentService.queryLoadboard(context, id);
            }
        }
    }
}
