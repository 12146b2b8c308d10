package app.ui;

import android.view.View;

import androidx.annotation.NonNull;

import com.albetia.smarttruckroute4.RouteDetailsFragment;

public class RouteStepClickListener
    extends RouteDetailsFragment.RouteViewHolderClickListener
{
    @NonNull
    public final RouteDetailsFragment.RouteDetailsAdapter adapter;

    public RouteStepClickListener(
        @NonNull final RouteDetailsFragment.RouteDetailsAdapter adapter,
        @NonNull final RouteDetailsFragment.RouteDetailsViewHolder holder)
    {
        super(holder);
        this.adapter = adapter;
    }

    @Override
    public void onClick(final View view) {
        if (adapter.fragment.listener != null) {
            final int adapterPosition = holder.getAdapterPosition();

            // -1: holder is no longer bound to a position
            if (adapterPosition != -1) {
                adapter.fragment.listener.onItemClick(
                    view, adapter.items.get(adapterPosition).placemark.index);
            }
        }
    }
}
