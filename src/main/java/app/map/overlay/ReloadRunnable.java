package app.map.overlay;

import androidx.annotation.NonNull;

public final
class ReloadRunnable
    implements Runnable
{
    @NonNull
    public final LoadPickupFragment owner;

    public ReloadRunnable(@NonNull LoadPickupFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.active3 = true;

        owner.refreshLoads();
    }
}
