package app.teltavex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Subscription state of the account as the orders server reports it. status: -1 server not
 * reached, 0 no subscription, 1 active, 2 expired, 3 trial, 4 expired trial. errorCode and
 * errorMessage are the server's code and message; expiration is its "date".
 */
public final class AccountInfo implements Parcelable {
    public final int status;
    public final String email;
    public final String orderId;
    public final String expiration;
    public final int errorCode;
    public final String errorMessage;

    public AccountInfo(final int status, final String email, final String orderId, final String expiration,
            final int errorCode, final String errorMessage) {
        this.status = status;
        this.email = email;
        this.orderId = orderId;
        this.expiration = expiration;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    /**
     * Field order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeString(email);
        dest.writeString(orderId);
        dest.writeString(expiration);
        dest.writeInt(errorCode);
        dest.writeString(errorMessage);
    }

    /**
     * This reads in the exact order writeToParcel writes. Adding, removing or moving a field on
     * only one side shifts every later value.
     */
    public AccountInfo(Parcel in) {
        this.status = in.readInt();
        this.email = in.readString();
        this.orderId = in.readString();
        this.expiration = in.readString();
        this.errorCode = in.readInt();
        this.errorMessage = in.readString();
    }

    /**
     * Unparcelling looks this field up by the name CREATOR, so the name must not change.
     */
    public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(Parcel source) {
            return new AccountInfo(source);
        }

        @Override
        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };
}
