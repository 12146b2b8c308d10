// Stand-in for the Places SDK's PhotoMetadata (its service is not reachable here): holds what it
// is given, among it the reference by which PlacesClient.fetchPhoto asks for the photo.
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class PhotoMetadata implements Parcelable {
    private final String photoReference;
    private final String attributions;

    public PhotoMetadata(String attributions) {
        this(null, attributions);
    }

    public PhotoMetadata(String photoReference, String attributions) {
        this.photoReference = photoReference;
        this.attributions = attributions;
    }

    public String getPhotoReference() {
        return photoReference;
    }

    public String getAttributions() {
        return attributions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(photoReference);
        dest.writeString(attributions);
    }

    public static final Creator<PhotoMetadata> CREATOR = new Creator<PhotoMetadata>() {
        @Override
        public PhotoMetadata createFromParcel(Parcel in) {
            return new PhotoMetadata(in.readString(), in.readString());
        }

        @Override
        public PhotoMetadata[] newArray(int size) {
            return new PhotoMetadata[size];
        }
    };
}
