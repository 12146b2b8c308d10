/*
 * Abstract contract for a keyed stream. startSection and finishSection frame data under an integer
 * key, and skipToField positions a read at a field. Typed read and write pairs carry booleans,
 * ints, strings, char sequences, byte arrays and parcelables. The constructor keeps the three
 * reflection caches by reference, so streams given the same maps share their cached entries.
 */
package app.parcel;

import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Keyed-section stream over which ParcelDataStream is written. The maps cache reflected setters,
 * getters and classes by name and are shared with the nested streams.
 */
public abstract class ParcelStreamBase
{
  public final ArrayMap<String, Method> setters;
  public final ArrayMap<String, Method> getters;
  public final ArrayMap<String, Class> classes;

  public ParcelStreamBase(final ArrayMap<String, Method> setters, final ArrayMap<String, Method> getters, final ArrayMap<String, Class> classes)
  {
    this.setters = setters;
    this.getters = getters;
    this.classes = classes;
  }

  public abstract void startSection(int key);

  public abstract void finishSection();

  public abstract boolean skipToField(int field);

  public abstract ParcelStreamBase createNested();

  public abstract boolean readBoolean();

  public abstract byte[] readByteArray();

  public abstract CharSequence readCharSequence();

  public abstract int readInt();

  public abstract <E extends Parcelable> E readParcelable();

  public abstract String readString();

  public abstract void writeBoolean(boolean v);

  public abstract void writeByteArray(byte[] array);

  public abstract void writeCharSequence(CharSequence value);

  public abstract void writeInt(int value);

  public abstract void writeParcelable(Parcelable value);

  public abstract void writeString(String value);
}
