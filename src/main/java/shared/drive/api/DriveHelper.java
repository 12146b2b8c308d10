package shared.drive.api;

import android.content.Context;
import android.content.Intent;

import app.billing.UrlFetcher;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Google Drive REST helper for the favourites and trip-stats backups: the Drive service of the
 * signed-in account, folder and file lookup and creation, and reading and writing file content.
 * Each call leaves errorCode (0 on success, the HTTP status of a failed request, 1 for any other
 * I/O failure) and errorMessage behind for the caller's result broadcast.
 */
public final class DriveHelper {
    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    public static final String FILE_FIELDS = "id, name, mimeType, modifiedTime";

    /**
     * These are shared by every caller and thread, and each call overwrites them. Read them
     * straight after the call they describe.
     */
    public static int errorCode = 0;
    public static String errorMessage = null;

    /**
     * True when the Google sign-in activity started for the Drive consent returned an account.
     */
    public static boolean isResultOk(final Intent data) {
        return GoogleSignIn.getSignedInAccountFromIntent(data).isSuccessful();
    }

    /**
     * Drive service acting for the last signed-in Google account; null when nobody is signed in.
     */
    public static Drive getDriveService(final Context context) {
        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        // A sign-in can exist without an Android account. Building the credential needs one.
        if (account == null || account.getAccount() == null) {
            return null;
        }
        // The drive.file scope reaches only files this app created or opened, so lookups never see
        // the user's other Drive files.
        final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(context.getPackageName())
                .setRootUrl(UrlFetcher.toServer(Drive.DEFAULT_ROOT_URL))
                .build();
    }

    /**
     * Returns null on failure. The file carries only the fields in FILE_FIELDS.
     */
    public static File getFileById(final Drive drive, final String fileId) {
        try {
            final File file = drive.files().get(fileId).setFields(FILE_FIELDS).execute();
            success();
            return file;
        } catch (final IOException e) {
            failure(e);
            return null;
        }
    }

    /**
     * Folders of that name, inside parent when one is given; empty when none or on failure.
     */
    public static List<File> findFolders(final Drive drive, final String name, final File parent) {
        // The name goes into the query between single quotes, exactly as given.
        return query(drive, "mimeType = '" + FOLDER_MIME_TYPE + "' and name = '" + name + "'", parent);
    }

    /**
     * Files of that name and MIME type, inside parent when one is given; empty when none or on
     * failure.
     */
    public static List<File> findFiles(final Drive drive, final String name, final String mimeType, final File parent) {
        return query(drive, "mimeType = '" + mimeType + "' and name = '" + name + "'", parent);
    }

    public static File createFolder(final Drive drive, final String name, final File parent) {
        return createFile(drive, name, FOLDER_MIME_TYPE, parent);
    }

    /**
     * Creates an empty file (or a folder, for the folder MIME type); null on failure.
     */
    public static File createFile(final Drive drive, final String name, final String mimeType, final File parent) {
        // No content is sent, so the new file is empty until updateFileContent writes it.
        final File metadata = new File().setName(name).setMimeType(mimeType);
        if (parent != null) {
            // With no parent, Drive places the file in the user's root folder.
            metadata.setParents(Collections.singletonList(parent.getId()));
        }
        try {
            final File file = drive.files().create(metadata).setFields(FILE_FIELDS).execute();
            success();
            return file;
        } catch (final IOException e) {
            failure(e);
            return null;
        }
    }

    /**
     * The file's content as UTF-8 text; null on failure.
     */
    public static String readFileContent(final Drive drive, final File file) {
        // The stream is closed whether the read succeeds or fails.
        try (InputStream in = drive.files().get(file.getId()).executeMediaAsInputStream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            success();
            // The bytes are decoded only once all have been read, so a multibyte character split
            // across two 8192-byte reads is still decoded whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            failure(e);
            return null;
        }
    }

    /**
     * Replaces the file's content; the updated file (with its new modified time), or null on
     * failure.
     */
    public static File updateFileContent(final Drive drive, final File file, final byte[] content) {
        try {
            // Empty metadata leaves name and parents untouched. The upload uses the file's own
            // MIME type, which FILE_FIELDS makes sure is loaded on files returned here.
            final File updated = drive.files().update(file.getId(), new File(),
                    new ByteArrayContent(file.getMimeType(), content)).setFields(FILE_FIELDS).execute();
            success();
            return updated;
        } catch (final IOException e) {
            failure(e);
            return null;
        }
    }

    private static List<File> query(final Drive drive, final String condition, final File parent) {
        // Trashed files are left out, so a backup moved to the bin is not found again.
        String q = condition + " and trashed = false";
        if (parent != null) {
            // The parent condition is added only when a parent is given. Without it, matches from
            // any folder are returned.
            q += " and '" + parent.getId() + "' in parents";
        }
        try {
            final List<File> files = drive.files().list().setQ(q).setSpaces("drive")
                    .setFields("files(" + FILE_FIELDS + ")").execute().getFiles();
            success();
            // A response with no files can leave the list null. Callers always get a list.
            return files != null ? files : Collections.<File>emptyList();
        } catch (final IOException e) {
            failure(e);
            return Collections.emptyList();
        }
    }

    private static void success() {
        errorCode = 0;
        errorMessage = null;
    }

    private static void failure(final IOException e) {
        // An HTTP failure keeps its status, for example 404. Any other I/O error gives 1, which is
        // never an HTTP status.
        errorCode = e instanceof HttpResponseException ? ((HttpResponseException) e).getStatusCode() : 1;
        errorMessage = e.getMessage();
    }
}
