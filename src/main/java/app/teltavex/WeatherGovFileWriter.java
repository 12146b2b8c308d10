/*
 * Response reader that saves a fetched stream to a file, replacing any earlier content. After a
 * complete copy it logs the file size and elapsed time under the WeatherGovService tag. The
 * provider argument is not kept.
 */
package app.teltavex;

import android.os.SystemClock;
import android.util.Log;

import com.albetia.route_lib.WeatherGovContentProvider;

import app.billing.UrlFetcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class WeatherGovFileWriter implements UrlFetcher.ResponseReader {
    public final File file;

    public WeatherGovFileWriter(WeatherGovContentProvider provider, File file) {
        this.file = file;
    }

    @Override
    public void read(InputStream inputStream) throws IOException {
        int count = 0;
        // elapsedRealtime is not affected by wall-clock changes, so the logged duration reflects
        // only real elapsed time.
        long startTime = SystemClock.elapsedRealtime();

        byte[] buffer = new byte[16384];

        OutputStream outputStream = new FileOutputStream(file);

        int len;

        try {
            // The loop stops at the first read that returns no bytes, and count sums every byte
            // written.
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
                count += len;
            }

            // Runs only if the copy finishes without an exception. For example, 51200 bytes in
            // 2300 ms logs "(50.0 KB) downloaded in 2.3 sec", and Locale.US fixes the separators.
            Log.i("WeatherGovService", String.format(Locale.US, "%s (%,.1f KB) downloaded in %.1f sec", file.getName(), (double) count / 1024.0, (double) (SystemClock.elapsedRealtime() - startTime) / 1000.0));
        }

        finally {
            // A failure while closing is printed and not thrown, so an exception from the copy is
            // not masked.
            try {
                outputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }
}
