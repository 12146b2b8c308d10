/*
 * Carries one alert response from the account server between Android components as a Parcelable.
 * writeToParcel flattens the status code and six strings in a fixed sequence, and CREATOR rebuilds
 * an instance through the Parcel constructor, so a new field needs the main constructor, the
 * writer and the reader changed together.
 */
package app.teltavex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Alerts from the account server: status is the server code, message its text when the code is
 * not 200; the other texts are null when the server sent none.
 */
public final class AlertNotifications implements Parcelable {
    public final int status;
    public final String message;
    public final String everyoneMessage;
    public final String expiringMessage;
    public final String userMessage;
    public final String updateVersion;
    public final String updateMessage;

    public AlertNotifications(final int status, final String message, final String everyoneMessage,
            final String expiringMessage, final String userMessage, final String updateVersion,
            final String updateMessage) {
        this.status = status;
        this.message = message;
        this.everyoneMessage = everyoneMessage;
        this.expiringMessage = expiringMessage;
        this.userMessage = userMessage;
        this.updateVersion = updateVersion;
        this.updateMessage = updateMessage;
    }

    /**
     * Returns 0 because no file descriptors are held, the only special content this value reports.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        // writeString accepts null, so the texts the server left out need no marker and read back
        // as null.
        dest.writeString(message);
        dest.writeString(everyoneMessage);
        dest.writeString(expiringMessage);
        dest.writeString(userMessage);
        dest.writeString(updateVersion);
        dest.writeString(updateMessage);
    }

    public AlertNotifications(Parcel in) {
        // A Parcel carries no field names, so swapping two reads would silently swap their values.
        this.status = in.readInt();
        this.message = in.readString();
        this.everyoneMessage = in.readString();
        this.expiringMessage = in.readString();
        this.userMessage = in.readString();
        this.updateVersion = in.readString();
        this.updateMessage = in.readString();
    }

    public static final Parcelable.Creator<AlertNotifications> CREATOR = new Parcelable.Creator<AlertNotifications>() {
        @Override
        public AlertNotifications createFromParcel(Parcel source) {
            return new AlertNotifications(source);
        }

        @Override
        public AlertNotifications[] newArray(int size) {
            // Used when the framework unparcels arrays of this type; its slots start as null.
            return new AlertNotifications[size];
        }
    };
}
