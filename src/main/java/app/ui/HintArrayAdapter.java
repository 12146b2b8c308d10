package app.ui;

import android.content.Context;
import androidx.core.content.ContextCompat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.InfocardFragment;

import app.route.map.MapUtils;

public class HintArrayAdapter extends ArrayAdapter<String> {
    public HintArrayAdapter(InfocardFragment fragment,
                            Context context, int resource, int textViewResId, String[] places) {
        super(context, resource, textViewResId, places);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final View view;

        if (position == 0) {
            final TextView tv = new TextView(parent.getContext());
            view = tv;
            tv.setHeight(0);
            tv.setVisibility(View.GONE);
        } else {
            view = super.getDropDownView(position, null, parent);
        }

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;

        if (convertView == null) {
            // Could re-use the convertView if possible, use setTag...
            view = super.getView(position, null, parent);

            if (view instanceof TextView) {
                final TextView textView = (TextView) view;
                textView.setHint(R.string.report_type_hint);

                final Drawable arrowDrawable = MapUtils.getTintedDrawable(
                        view.getContext(),
                        R.drawable.vec_ic_expand_more,
                        ContextCompat.getColor(
                                view.getContext(),
                                R.color.colorOnSurface
                        )
                );
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDrawable, null);
            }
        } else {
            view = convertView;
        }

        return view;
    }
}
