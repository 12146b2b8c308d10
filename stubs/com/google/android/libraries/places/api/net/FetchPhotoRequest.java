// Stand-in for the Places SDK's FetchPhotoRequest (its service is not reachable here): holds what
// it is given.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.PhotoMetadata;

public final class FetchPhotoRequest {
    private final PhotoMetadata photoMetadata;

    private FetchPhotoRequest(PhotoMetadata photoMetadata) {
        this.photoMetadata = photoMetadata;
    }

    public PhotoMetadata getPhotoMetadata() {
        return photoMetadata;
    }

    public static Builder builder(PhotoMetadata photoMetadata) {
        return new Builder(photoMetadata);
    }

    /**
     * Unlike the Places SDK's Builder, this one has no setMaxWidth or setMaxHeight.
     */
    public static final class Builder {
        private final PhotoMetadata photoMetadata;

        Builder(PhotoMetadata photoMetadata) {
            this.photoMetadata = photoMetadata;
        }

        public FetchPhotoRequest build() {
            return new FetchPhotoRequest(photoMetadata);
        }
    }
}
