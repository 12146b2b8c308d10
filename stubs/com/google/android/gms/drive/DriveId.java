// Stand-in for Google Play services' DriveId (Play services is not on this machine): the app keeps
// old Drive ids as "DriveId:" strings; the Drive service that could resolve them to a resource id
// is not here, so none is known.
package com.google.android.gms.drive;

public final class DriveId {
    private final String encoded;

    private DriveId(String encoded) {
        this.encoded = encoded;
    }

    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith("DriveId:")) {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        return new DriveId(encoded);
    }

    public String getResourceId() {
        return null;
    }
}
