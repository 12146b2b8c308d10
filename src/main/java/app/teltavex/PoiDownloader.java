/*
 * Receives a fetched response stream, saves it unchanged to the archive file, then decompresses
 * that file as gzip into the data file. Both passes reuse one 16 KB buffer. The second pass starts
 * only after the archive stream is closed, so it reads the whole download from disk. On success
 * the shared status array reports completion and the unpacked size. Each stream is closed in its
 * own finally block, where a failed close is printed rather than thrown.
 */
package app.teltavex;

import android.os.SystemClock;
import android.util.Log;

import app.billing.UrlFetcher;
import com.albetia.route_lib.PoiContentProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class PoiDownloader implements UrlFetcher.ResponseReader {
    public final File archiveFile, dataFile;
    /**
     * Owned by the caller and written by read(): index 0 becomes 1 once unpacking finishes, and
     * index 1 becomes the data file's length in bytes, so it needs at least two elements.
     */
    public final long[] downloadStatus;

    
    public PoiDownloader(final PoiContentProvider provider, final File archiveFile, final File dataFile, final long[] downloadStatus) {
        this.archiveFile = archiveFile;
        this.dataFile = dataFile;
        this.downloadStatus = downloadStatus;
    }
    

    @Override
    public void read(InputStream bis) throws IOException {
        final long startTime = SystemClock.elapsedRealtime();
        int total = 0;
        final byte[] buffer = new byte[16384];
        final OutputStream zos = new FileOutputStream(archiveFile);
        try {
            // Copies until read returns -1 at the end of the stream; total is an int and only
            // feeds the log line.
            for (int count = bis.read(buffer); count > 0; count = bis.read(buffer)) {
                zos.write(buffer, 0, count);
                total += count;
            }
            // Sizes are logged in KB with one decimal, so 153,600 bytes prints as 150.0 KB.
            Log.i("PoiService", String.format(Locale.US, "%s (%,.1f KB) downloaded in %.1f sec",
                    archiveFile.getName(), (double) total/1024.0, (double) (SystemClock.elapsedRealtime() - startTime)/1000.0));
        } finally {
            try {
                zos.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        final long unzipTime = SystemClock.elapsedRealtime();
        final InputStream zis = new GZIPInputStream(new FileInputStream(archiveFile));
        try {
            final OutputStream fos = new FileOutputStream(dataFile);
            try {
                for (int count = zis.read(buffer); count > 0; count = zis.read(buffer)) {
                    fos.write(buffer, 0, count);
                }
                // Reached only after every byte is decompressed; an exception from the gzip stream
                // leaves both entries unchanged.
                downloadStatus[0] = 1;
                downloadStatus[1] = dataFile.length();
                Log.i("PoiService", String.format(Locale.US, "%s (%,.1f KB) Unzipped in %.1f sec", dataFile.getName(), downloadStatus[1]/1024.0, (double) (SystemClock.elapsedRealtime() - unzipTime)/1000.0));
            } finally {
                try {
                    fos.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            try {
                zis.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
}
