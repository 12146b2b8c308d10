package app.map.overlay;

/** Activate the fragment */
public class PoiReadyTask implements Runnable {
    /** Reference to the fragment */
    public final PoisFragment fragment;

    /**
     * Set the reference to the fragment to be activated
     *
     * @param f the fragment to activate
     */
    public PoiReadyTask(final PoisFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        // Set before refreshing, because refreshPois does nothing while poisReady is false.
        fragment.poisReady = true;

        PoisFragment.refreshPois(fragment);
    }
}
