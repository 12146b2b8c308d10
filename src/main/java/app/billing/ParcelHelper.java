/*
 * Wraps a Parcel with read and write helpers. Nullable Double and Integer values are written as a
 * presence byte, 0 for null and 1 for present, followed by the value. Because a Parcel is read in
 * sequence, reads must follow the exact order and types of the writes.
 */
package app.billing;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelHelper
{
	public final Parcel parcel;

	public ParcelHelper(Parcel parcel)
	{
		this.parcel = parcel;
	}

	public double readDouble()
	{
		return parcel.readDouble();
	}

	public Double readNullableDouble()
	{
		// Any non-zero flag byte counts as present.
		return parcel.readByte() == 0 ? null : parcel.readDouble();
	}

	public int readInt()
	{
		return parcel.readInt();
	}

	public Integer readNullableInt()
	{
		return parcel.readByte() == 0 ? null : parcel.readInt();
	}

	public <T extends Parcelable> T readParcelable(ClassLoader loader)
	{
		return parcel.readParcelable(loader);
	}

	public String readString()
	{
		return parcel.readString();
	}

	public void writeNullableDouble(Double value)
	{
		// Example: null writes just byte 0; 3.5 writes byte 1 and then the double 3.5.
		if(value == null)
			parcel.writeByte((byte)0);
		else
		{
			parcel.writeByte((byte)1);
			parcel.writeDouble(value);
		}
	}

	public void writeNullableInt(Integer value)
	{
		if(value == null)
			parcel.writeByte((byte)0);
		else
		{
			parcel.writeByte((byte)1);
			parcel.writeInt(value);
		}
	}
}
