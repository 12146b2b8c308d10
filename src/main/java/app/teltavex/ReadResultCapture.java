/*
 * Response reader that hands the fetched stream and a file output to
 * RouteRepository.readCompressedResponse. It stores the String result in the first slot of a
 * caller-supplied array, because read itself returns nothing.
 */
package app.teltavex;

import app.billing.UrlFetcher;

import java.io.FileOutputStream;
import java.io.InputStream;

public final class ReadResultCapture implements UrlFetcher.ResponseReader {
    public final RouteRepository owner;
    /**
     * Needs at least one element; the caller reads slot 0 once the fetch has finished.
     */
    public final String[] results;
    public final FileOutputStream output;

    public ReadResultCapture(RouteRepository owner, String[] results, FileOutputStream output) {
        super();
        this.owner = owner;
        this.results = results;
        this.output = output;
    }

    @Override
    public final void read(InputStream stream) {
        results[0] = owner.readCompressedResponse(stream, output);
    }
}
