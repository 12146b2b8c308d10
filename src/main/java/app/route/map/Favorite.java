/*
 * Holds one saved favorite: an icon URI and color, creation and modification times, notes, and
 * whether to avoid the spot within a radius. The same fields convert three ways: from a JSON
 * object or string through readJson, back to JSON through toJson, and to and from a Parcel for
 * passing between Android components. fromCursor builds one from a database row whose _id column
 * gives the id and whose _data20 column holds the JSON text, because the JSON form carries no id.
 * equals and hashCode cover every field.
 */
package app.route.map;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved favorite with its display and avoidance settings, stored as JSON.
 */
public final class Favorite implements Parcelable {
    /**
     * Database row id; -1 means the value came from JSON alone and has no row, as readJson and the
     * fallback constructor set it.
     */
    public long favoriteId;

    public String drawableUri;
    /**
     * Packed ARGB color; readJson uses 0, the same value as Color.TRANSPARENT, when the stored
     * text is missing or not an integer.
     */
    public int drawableColor;

    /**
     * Both timestamps are in milliseconds, the same unit as System.currentTimeMillis, which fills
     * in for a creation time that cannot be parsed.
     */
    public long dateCreated;
    public long dateModified;

    public String notes;
    public boolean avoid;
    /**
     * -1.0 marks an unset radius, used when the JSON has no avoid_radius or cannot be parsed at
     * all.
     */
    public double avoidRadius;

    public Favorite(long id, String drawable, int color, long created, long modified, String notes_, boolean avoid_, double radius) {
        favoriteId = id;
        drawableUri = drawable;
        drawableColor = color;
        dateCreated = created;
        dateModified = modified;
        notes = notes_;
        avoid = avoid_;
        avoidRadius = radius;
    }

    /**
     * Scans every column by name, skipping SQL NULLs, and returns null unless both an _id and a
     * non-null _data20 were found. Column order does not matter because the id is applied only
     * after the loop.
     */
    public static Favorite fromCursor(Cursor cursor) {
        String[] names = cursor.getColumnNames();
        long id = -1;
        Favorite temp = null;
        for (int i = 0; i < names.length; ++i) {
            if (cursor.isNull(i)) {
                continue;
            }
            final String name = names[i];

            switch (name) {

                case "_id": {
                    id = cursor.getLong(i);
                    break;
                }

                case "_data20": {
                    // A malformed JSON string still yields a Favorite filled with defaults, so a
                    // present but unparsable _data20 is not rejected here.
                    temp = new Favorite(cursor.getString(i));
                    break;
                }
            }
        }
        if (id == -1) {
            return null;
        }
        else if (temp == null){
            return null;
        }
        // Copies the parsed fields into a new object because the JSON constructor always leaves
        // favoriteId at -1.
        return new Favorite(id, temp.drawableUri, temp.drawableColor, temp.dateCreated, temp.dateModified, temp.notes, temp.avoid, temp.avoidRadius);
    }

    /**
     * Color and both dates are read as strings and then parsed, so JSON numbers and numeric text
     * are both accepted. For example color "-65536" gives -65536, while a missing key reads as an
     * empty string and falls back to 0.
     */
    public final void readJson(JSONObject object) {
        favoriteId = -1;
        drawableUri = object.optString("drawable");
        String color = object.optString("color");
        try {
            drawableColor = Integer.parseInt(color);
        }
        catch (NumberFormatException ignored) {
            drawableColor = 0;
        }
        String created = object.optString("dateCreated");
        try {
            dateCreated = Long.parseLong(created);
        }
        catch (NumberFormatException ignored) {
            dateCreated = System.currentTimeMillis();
        }
        String modified = object.optString("dateModified");
        try {
            dateModified = Long.parseLong(modified);
        }
        catch (NumberFormatException ignored) {
            // A missing modification time copies the creation time, which may itself be the
            // current time from the fallback above.
            dateModified = dateCreated;
        }
        notes = object.optString("notes");
        avoid = object.optBoolean("avoid", false);
        avoidRadius = object.optDouble("avoid_radius", -1.0);
    }

    /**
     * Malformed JSON does not throw; the catch fills the same defaults readJson gives an empty
     * object, except that drawableUri and notes become null instead of empty strings.
     */
    public Favorite(String json_string) {
        try {
            JSONObject object = new JSONObject(json_string);
            readJson(object);
        }
        catch (JSONException e) {
            favoriteId = -1;

            drawableUri = null;
            drawableColor = Color.TRANSPARENT;

            dateCreated = System.currentTimeMillis();
            dateModified = dateCreated;

            notes = null;
            avoid = false;
            avoidRadius = -1.0;
        }
    }

    public Favorite(JSONObject object) {
        readJson(object);
    }

    /**
     * favoriteId is not written, so reading this JSON back gives -1 until an id is applied, as
     * fromCursor does. Each put has its own try, so one failure still leaves the other keys in
     * place.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        if (drawableUri != null) {
            try {
                object.put("drawable", drawableUri);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            object.put("color", drawableColor);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            object.put("dateCreated", dateCreated);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            object.put("dateModified", dateModified);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            object.put("notes", notes);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            object.put("avoid", avoid);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            object.put("avoid_radius", avoidRadius);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the private Parcel constructor exactly, because Parcel values
     * are read back by position.
     */
    @Override
    public void writeToParcel(Parcel parcel_out, int flags) {
        parcel_out.writeLong(favoriteId);
        parcel_out.writeString(drawableUri);
        parcel_out.writeInt(drawableColor);
        parcel_out.writeLong(dateCreated);
        parcel_out.writeLong(dateModified);
        parcel_out.writeString(notes);
        // The boolean is written as the int 1 or 0; the reader treats any nonzero value as true.
        parcel_out.writeInt(avoid ? 1 : 0);
        parcel_out.writeDouble(avoidRadius);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Favorite favorite = (Favorite) o;

        if (favoriteId != favorite.favoriteId) {
            return false;
        }
        if (drawableColor != favorite.drawableColor) {
            return false;
        }
        if (dateCreated != favorite.dateCreated) {
            return false;
        }
        if (dateModified != favorite.dateModified) {
            return false;
        }
        if (avoid != favorite.avoid) {
            return false;
        }
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // agrees with the doubleToLongBits hashing in hashCode.
        if (Double.compare(favorite.avoidRadius, avoidRadius) != 0) {
            return false;
        }
        if (drawableUri != null ? !drawableUri.equals(favorite.drawableUri) : favorite.drawableUri != null) {
            return false;
        }
        return notes != null ? notes.equals(favorite.notes) : favorite.notes == null;
    }

    @Override
    public int hashCode() {
        // Each long and double is folded into an int by XORing its high and low 32 bits, then
        // mixed in with the usual multiply by 31.
        int result = (int) (favoriteId ^ (favoriteId >>> 32));
        result = 31 * result + (drawableUri != null ? drawableUri.hashCode() : 0);
        result = 31 * result + drawableColor;
        result = 31 * result + (int) (dateCreated ^ (dateCreated >>> 32));
        result = 31 * result + (int) (dateModified ^ (dateModified >>> 32));
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        result = 31 * result + (avoid ? 1 : 0);
        long temp;
        temp = Double.doubleToLongBits(avoidRadius);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Favorite{");
        builder.append("id=").append(favoriteId);
        builder.append(", drawableUri='");
        builder.append(drawableUri).append('\'').append(", drawableColor=").append(drawableColor);
        builder.append(", dateCreated=").append(dateCreated);
        builder.append(", dateModified=").append(dateModified);
        builder.append(", notes='");
        builder.append(notes).append('\'').append(", avoid=").append(avoid);
        builder.append(", avoid_radius=").append(avoidRadius);
        builder.append('}');
        return builder.toString();
    }

    /**
     * Parcelable requires this field so Android can recreate Favorite instances; it delegates to
     * the private Parcel constructor.
     */
    public static final Creator<Favorite> CREATOR = new Creator<Favorite>() {
        @Override
        public Favorite createFromParcel(Parcel parcel_in) {
            return new Favorite(parcel_in);
        }

        @Override
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };

    private Favorite(Parcel parcel_in) {
        favoriteId = parcel_in.readLong();
        drawableUri = parcel_in.readString();
        drawableColor = parcel_in.readInt();
        dateCreated = parcel_in.readLong();
        dateModified = parcel_in.readLong();
        notes = parcel_in.readString();
        avoid = parcel_in.readInt() != 0;
        avoidRadius = parcel_in.readDouble();
    }
}
