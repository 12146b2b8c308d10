package app.map.overlay;

/** Activate the fragment */
public class ShapesReadyTask implements Runnable {
    /** Reference to the fragment */
    public final MapShapesFragment fragment;

    /**
     * Set the reference to the fragment to be activated
     *
     * @param f the fragment to activate
     */
    public ShapesReadyTask(final MapShapesFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        // The flag must be set before refreshing, since refreshShapes returns early while it is
        // false.
        fragment.readyToUpdate = true;

        MapShapesFragment.refreshShapes(fragment);
    }
}
