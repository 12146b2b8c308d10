/*
 * A parcelable value holding a route id, a label and a tag array; both constructors turn a null
 * tag array into an empty one. writeToParcel writes the id, label and tags in that order, and the
 * Parcel constructor reads them back in the same order, so the two must change together.
 */
package app.teltavex;

import android.os.Parcel;
import android.os.Parcelable;

public final class RouteSummary implements Parcelable {
    public final int routeId;
    public final String label;
    public String[] tags;

    
    public RouteSummary(final String[] tags, final int routeId, final String label) {
        this.routeId = routeId;
        this.label = label;
        this.tags = tags;
        if(this.tags == null) this.tags = new String[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(routeId);
        dest.writeString(label);
        dest.writeStringArray(tags);
    }
    
    
    public RouteSummary(Parcel in) {
        this.routeId = in.readInt();
        this.label = in.readString();
        this.tags = in.createStringArray();
        if(this.tags == null) this.tags = new String[0];
    }
    
    /**
     * Android uses this to rebuild single instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<RouteSummary> CREATOR = new Parcelable.Creator() {
        @SuppressWarnings("unchecked")
        @Override
        public RouteSummary createFromParcel(Parcel source) {
            return new RouteSummary(source);
        }

        @Override
        public RouteSummary[] newArray(int size) {
            return new RouteSummary[size];
        }
    };
}
