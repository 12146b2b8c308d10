/*
 * Response reader that copies a fetched stream unchanged into a given file, replacing anything
 * already in it. It takes the provider argument but does not keep it.
 */
package app.teltavex;

import com.albetia.route_lib.TrulosContentProvider;

import app.billing.UrlFetcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TrulosFileWriter implements UrlFetcher.ResponseReader {
    public final File file;

    public TrulosFileWriter(TrulosContentProvider provider, File file) {
        this.file = file;
    }

    @Override
    public void read(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[16384];

        OutputStream outputStream = new FileOutputStream(file);

        int len;

        try {
            // Copies in 16 KB chunks and stops at the first read that returns no bytes, including
            // -1 at end of stream.
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
        }

        finally {
            // The file is closed even if copying fails. An error from close is only printed, so
            // any exception from the copy is the one that propagates.
            try {
                outputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
