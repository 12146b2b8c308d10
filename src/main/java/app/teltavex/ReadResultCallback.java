/*
 * Response reader that gives the fetched stream and a file output to
 * RouteRepository.readCompressedResponse. Because read returns nothing, it puts the String result
 * in the first slot of an array shared with the caller.
 */
package app.teltavex;

import app.billing.UrlFetcher;

import java.io.FileOutputStream;
import java.io.InputStream;

public final class ReadResultCallback implements UrlFetcher.ResponseReader {
    /**
     * The caller reads results[0] after the fetch, so the array needs at least one element.
     */
    public final String[] results;
    public final RouteRepository owner;
    public final FileOutputStream output;

    public ReadResultCallback(RouteRepository owner, String[] results, FileOutputStream output) {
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
