/*
 * Reads and writes values in an Android Parcel, grouping writes into keyed sections whose headers
 * let a reader skip between them. startSection closes any open section through finishSection,
 * records where the new header starts, and writes a zero length placeholder and the key.
 * finishSection goes back and fills in that length. On the read side, skipToField walks the
 * headers forward from readPosition, using each stored length to jump to the next one.
 * createNested makes a child stream over the same parcel that shares the setter, getter and class
 * maps.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

public class ParcelDataStream extends ParcelStreamBase
{
  public final Parcel parcel;
  /**
   * Maps each section key to the parcel offset of its header, so finishSection can go back and
   * patch the length.
   */
  public final SparseIntArray positions = new SparseIntArray();
  public final int startPosition;
  public final int endPosition;
  public final String indent;

  /**
   * Key of the section still open for writing, or -1 when none has been started.
   */
  public int pendingKey = -1;
  public int readPosition = 0;
  public int currentField = -1;

  public ParcelDataStream(final Parcel parcel)
  {
    this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
  }

  public ParcelDataStream(final Parcel parcel, final int startPosition, final int endPosition, final String indent, final ArrayMap<String, Method> setters, final ArrayMap<String, Method> getters, final ArrayMap<String, Class> classes)
  {
    super(setters, getters, classes);
    this.parcel = parcel;
    this.startPosition = startPosition;
    this.endPosition = endPosition;
    this.readPosition = startPosition;
    this.indent = indent;
  }

  @Override
  public void finishSection()
  {
    if (pendingKey >= 0)
    {
      final int start = positions.get(pendingKey);
      final int end = parcel.dataPosition();

      // Write the section length into the placeholder at the section start
      parcel.setDataPosition(start);
      // The length counts from the placeholder, so it includes the 8 header bytes; skipToField
      // adds it to a header offset to reach the next header.
      parcel.writeInt(end - start);
      parcel.setDataPosition(end);
    }
  }

  @Override
  public ParcelStreamBase createNested()
  {
    // The child stream begins at the current data position. It is bounded by the end of the
    // section just read, or by this stream's own end if no section has been read yet.
    return new ParcelDataStream(parcel, parcel.dataPosition(), readPosition == startPosition ? endPosition : readPosition, indent + "  ", setters, getters, classes);
  }

  @Override
  public boolean readBoolean()
  {
    // Any nonzero int reads as true, matching the 1 or 0 that writeBoolean stores.
    return parcel.readInt() != 0;
  }

  @Override
  public byte[] readByteArray()
  {
    final int size = parcel.readInt();

    // A length of -1 is what writeByteArray stores for a null array.
    if (size < 0)
    {
      return null;
    }

    final byte[] buffer = new byte[size];

    parcel.readByteArray(buffer);

    return buffer;
  }

  @Override
  public CharSequence readCharSequence()
  {
    return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
  }

  @Override
  public boolean skipToField(final int field)
  {
    // Sections are walked in order; stop once the current field id sorts past the wanted one
    while (readPosition < endPosition)
    {
      if (currentField == field)
      {
        return true;
      }

      final String currentFieldString = String.valueOf(currentField);
      final String fieldString = String.valueOf(field);

      // Ids are compared as decimal strings, not numbers. For example, with field 9 wanted and
      // current field 10, "10" sorts before "9", so the walk continues past 10. The initial -1
      // gives "-1", which sorts before any non-negative id because '-' precedes the digits.
      if (currentFieldString.compareTo(fieldString) > 0)
      {
        return false;
      }

      // Each header is an int length followed by an int key. After reading both, the parcel sits
      // at the first byte of that field's data.
      parcel.setDataPosition(readPosition);
      final int size = parcel.readInt();
      currentField = parcel.readInt();
      readPosition += size;
    }

    return currentField == field;
  }

  @Override
  public int readInt()
  {
    return parcel.readInt();
  }

  @Override
  public <E extends Parcelable> E readParcelable()
  {
    // Parcelables are resolved with the class loader that loaded this class.
    return parcel.readParcelable(ParcelDataStream.class.getClassLoader());
  }

  @Override
  public String readString()
  {
    return parcel.readString();
  }

  @Override
  public void startSection(final int key)
  {
    finishSection();

    pendingKey = key;
    positions.put(key, parcel.dataPosition());
    parcel.writeInt(0);
    parcel.writeInt(key);
  }

  @Override
  public void writeBoolean(final boolean v)
  {
    parcel.writeInt(v ? 1 : 0);
  }

  @Override
  public void writeByteArray(final byte[] array)
  {
    if (array != null)
    {
      parcel.writeInt(array.length);
      parcel.writeByteArray(array);
    }
    else
    {
      parcel.writeInt(-1);
    }
  }

  @Override
  public void writeCharSequence(final CharSequence value)
  {
    TextUtils.writeToParcel(value, parcel, 0);
  }

  @Override
  public void writeInt(final int value)
  {
    parcel.writeInt(value);
  }

  @Override
  public void writeParcelable(final Parcelable value)
  {
    parcel.writeParcelable(value, 0);
  }

  @Override
  public void writeString(final String value)
  {
    parcel.writeString(value);
  }
}
