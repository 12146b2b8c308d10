// Stand-in for the Places SDK's Place (its service is not reachable here): holds what it is given
// (PlacesClient gives the fields asked for); what it is not given is null.
package com.google.android.libraries.places.api.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public final class Place implements Parcelable {
    /**
     * Only nine of the Places SDK's Place.Field values exist here, so a field such as RATING does
     * not compile against this stub.
     */
    public enum Field {
        ADDRESS, ATTRIBUTIONS, ID, LAT_LNG, NAME, PHONE_NUMBER, PHOTO_METADATAS, VIEWPORT, WEBSITE_URI
    }

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;
    private String phoneNumber;
    private Uri websiteUri;
    /**
     * viewport and attributions have no constructor argument or setter, so they stay null even
     * when VIEWPORT or ATTRIBUTIONS is asked for, unlike the Places SDK, which fills requested
     * fields the service has.
     */
    private LatLngBounds viewport;
    private List<String> attributions;
    private List<PhotoMetadata> photoMetadatas;

    public Place(String id, String name, String address, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public Place(String id, String name, String address, LatLng latLng, String phoneNumber, Uri websiteUri, List<PhotoMetadata> photoMetadatas) {
        this(id, name, address, latLng);
        this.phoneNumber = phoneNumber;
        this.websiteUri = websiteUri;
        this.photoMetadatas = photoMetadatas;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Uri getWebsiteUri() {
        return websiteUri;
    }

    public LatLngBounds getViewport() {
        return viewport;
    }

    public List<String> getAttributions() {
        return attributions;
    }

    public List<PhotoMetadata> getPhotoMetadatas() {
        return photoMetadatas;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeParcelable(latLng, flags);
        dest.writeString(phoneNumber);
        dest.writeParcelable(websiteUri, flags);
        dest.writeParcelable(viewport, flags);
        dest.writeStringList(attributions);
        dest.writeTypedList(photoMetadatas);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            Place place = new Place(in.readString(), in.readString(), in.readString(),
                    in.<LatLng>readParcelable(LatLng.class.getClassLoader()));
            place.phoneNumber = in.readString();
            place.websiteUri = in.readParcelable(Uri.class.getClassLoader());
            place.viewport = in.readParcelable(LatLngBounds.class.getClassLoader());
            place.attributions = in.createStringArrayList();
            place.photoMetadatas = in.createTypedArrayList(PhotoMetadata.CREATOR);
            return place;
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
