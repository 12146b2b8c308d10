/*
 * A dialog preference that holds two string values and stores them as one persisted string joined
 * with "|". onSetInitialValue splits that string back into the pair. Its two labels come from the
 * "label1" and "label2" XML attributes, each either a resource reference or literal text.
 * setValues is the single path that changes the values: it persists the pair and notifies
 * dependents when the disabled state flips. When the preference is not persistent, SavedState
 * carries both values across instance-state save and restore.
 */
package com.albetia.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

public class DoubleEditTextWithLabelsPreference extends DialogPreference
{
  public final String firstLabel;
  public final String secondLabel;
  public String firstValue;
  public String secondValue;

  public DoubleEditTextWithLabelsPreference(Context context, AttributeSet attrs, final int defStyle, final int defStyleDefault)
  {
    super(context, attrs, defStyle, defStyleDefault);
    firstLabel = readLabelAttribute(context, attrs, null, "label1");
    secondLabel = readLabelAttribute(context, attrs, null, "label2");
  }
  
  /**
   * A nonzero resource id resolves to that string resource, otherwise the raw attribute text is
   * used. With no attributes, the result is null.
   */
  public static String readLabelAttribute(final Context context, final AttributeSet attrs, final String ns, final String name)
  {
    String stringValue = null;

    if (attrs != null)
    {
      final int id = attrs.getAttributeResourceValue(ns, name, 0);
      stringValue = id == 0 ? attrs.getAttributeValue(ns, name) : context.getResources().getString(id);
    }

    return stringValue;
  }
  
  public DoubleEditTextWithLabelsPreference(Context context, AttributeSet attrs, final int defStyle)
  {
    this(context, attrs, defStyle, 0);
  }
  
  public DoubleEditTextWithLabelsPreference(Context context, AttributeSet attrs)
  {
    this(context, attrs, com.albetia.smartbusroute4.R.attr.editTextPreferenceStyle);
  }
  
  public DoubleEditTextWithLabelsPreference(Context context)
  {
    this(context, null);
  }
  
  public static class SavedState extends Preference.BaseSavedState
  {
    public String firstValue;
    public String secondValue;

    /**
     * Fields must be read in the same order writeToParcel writes them: the base state first, then
     * the first value, then the second.
     */
    public SavedState(final Parcel source)
    {
      super(source);
      this.firstValue = source.readString();
      this.secondValue = source.readString();
    }

    public SavedState(final Parcelable superState)
    {
      super(superState);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
      super.writeToParcel(dest, flags);
      dest.writeString(this.firstValue);
      dest.writeString(this.secondValue);
    }

    public static final Parcelable.Creator<DoubleEditTextWithLabelsPreference.SavedState> CREATOR = new Parcelable.Creator<DoubleEditTextWithLabelsPreference.SavedState>()
    {
      @Override
      public DoubleEditTextWithLabelsPreference.SavedState createFromParcel(final Parcel in)
      {
        return new DoubleEditTextWithLabelsPreference.SavedState(in);
      }

      @Override
      public DoubleEditTextWithLabelsPreference.SavedState[] newArray(int size)
      {
        return new DoubleEditTextWithLabelsPreference.SavedState[size];
      }
    };
  }
  
  @Override
  public void onRestoreInstanceState(final Parcelable state)
  {
    // An exact class match is required, so any other state, including a subclass of SavedState, is
    // handed unchanged to the base class.
    if (!state.getClass().equals(DoubleEditTextWithLabelsPreference.SavedState.class))
    {
      super.onRestoreInstanceState(state);
    }
    else
    {
      final DoubleEditTextWithLabelsPreference.SavedState s = (DoubleEditTextWithLabelsPreference.SavedState) state;
      super.onRestoreInstanceState(s.getSuperState());

      setValues(s.firstValue, s.secondValue);
    }
  }

  @Override
  public Parcelable onSaveInstanceState()
  {
    final Parcelable superState = super.onSaveInstanceState();
    
    // A persistent preference gets its values back from storage through onSetInitialValue, so only
    // the base state is kept.
    if (isPersistent())
    {
      return superState;
    }
    
    final DoubleEditTextWithLabelsPreference.SavedState s = new DoubleEditTextWithLabelsPreference.SavedState(superState);
    s.firstValue = this.firstValue;
    s.secondValue = this.secondValue;
    return s;
  }

  @Override
  public Object onGetDefaultValue(final TypedArray a, final int index)
  {
    return a.getString(index);
  }

  @Override
  public void onSetInitialValue(final Object defaultValue)
  {
    // With no default, the persisted string is read, falling back to the current pair joined with
    // "|". While both values are still null, that fallback is "null|null", because string
    // concatenation writes null as "null".
    final String value = defaultValue == null ? getPersistedString(joinValues(firstValue, secondValue)) : (String) defaultValue;
    final String[] values = splitValue(value);
    setValues(values[0], values[1]);
  }

  @Override
  public boolean shouldDisableDependents()
  {
    // Dependents are disabled when both values are null or empty, or when the base class asks for
    // it.
    final boolean shouldDisableDependents = (TextUtils.isEmpty(this.firstValue) && TextUtils.isEmpty(this.secondValue)) || super.shouldDisableDependents();
    return shouldDisableDependents;
  }

  public void setValues(final String firstValue, final String secondValue)
  {
    final boolean wasBlocking = shouldDisableDependents();

    this.firstValue = firstValue;
    this.secondValue = secondValue;

    persistString(joinValues(firstValue, secondValue));

    final boolean isBlocking = shouldDisableDependents();
    if (isBlocking != wasBlocking)
    {
      notifyDependencyChange(isBlocking);
    }
  }

  /**
   * Always returns a two-element array, and any missing part stays null. "|" is escaped because
   * split takes a regex. Examples: "a|b|c" gives "a" and "b"; "a|" gives "a" and null, since split
   * drops trailing empty strings; "|b" gives "" and "b".
   */
  public String[] splitValue(final String value)
  {
    final String[] values = new String[2];

    if (value != null)
    {
      final String[] splitted = value.split("\\|");
      
      if (splitted.length > 0)
      {
        values[0] = splitted[0];
      }
      
      if (splitted.length > 1)
      {
        values[1] = splitted[1];
      }
    }

    return values;
  }

  public String joinValues(final String firstValue, final String secondValue)
  {
    return firstValue + "|" + secondValue;
  }
}
