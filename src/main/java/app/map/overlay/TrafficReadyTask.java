package app.map.overlay;

/** Activate the fragment and fetch its traffic points */
public class TrafficReadyTask implements Runnable {
    /** Reference to the fragment */
    public final TrafficPointsFragment fragment;

    /**
     * Set the reference to the fragment to be activated
     *
     * @param f the fragment to activate
     */
    public TrafficReadyTask(final TrafficPointsFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        // The flag is set before fetching, so the fetch sees the fragment as active.
        fragment.active2 = true;

        TrafficPointsFragment.fetchTrafficPoints(fragment);
    }
}
