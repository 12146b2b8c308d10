/*
 * Provides an integer setting shown in a dialog. Its range and picker options come from unprefixed
 * XML attributes, and its value is saved to preferences through setValue. When the preference is
 * not persisted, the value survives configuration changes through SavedState. setValue also tells
 * dependent preferences when their enabled state should change.
 */
package com.albetia.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

public class NumberPickerPreference extends DialogPreference {

  public int currentValue;
  public int minValue;
  public int maxValue;
  public boolean hideSoftInput;
  public boolean wrapSelectorWheel;

  /**
   * Attributes are read with a null namespace, so they are written in XML without a prefix; they
   * default to 0, 100, no soft input and wrapping on.
   */
  public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    if(attrs != null) {
      minValue = attrs.getAttributeIntValue(null, "minValue", 0);
      maxValue = attrs.getAttributeIntValue(null, "maxValue", 100);
      hideSoftInput = attrs.getAttributeBooleanValue(null, "hideSoftInput", false);
      wrapSelectorWheel = attrs.getAttributeBooleanValue(null, "wrapSelectorWheel", true);
    }
  }

  public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public NumberPickerPreference(Context context, AttributeSet attrs) {
    // Uses the edit-text preference style, so it looks like a text setting.
    this(context, attrs, com.albetia.smartbusroute4.R.attr.editTextPreferenceStyle);
  }

  public NumberPickerPreference(Context context) {
    this(context, null);
  }

  @Override
  public void onRestoreInstanceState(Parcelable state)
  {
    // Only the exact SavedState class is unwrapped. Any other state goes to the superclass
    // unchanged.
    if (state.getClass().equals(SavedState.class)) {
      SavedState savedState = (SavedState) state;
      super.onRestoreInstanceState(savedState.getSuperState());
      setValue(savedState.value);
    }
    else {
      super.onRestoreInstanceState(state);
    }
  }

  @Override
  public Parcelable onSaveInstanceState()
  {
    Parcelable superState = super.onSaveInstanceState();
    // A persisted value can be read back from preferences, so only an unpersisted value needs to
    // travel in the saved state.
    if (isPersistent()) {
      return superState;
    }
    SavedState savedState = new SavedState(superState);
    savedState.value = currentValue;
    return savedState;
  }

  @Override
  public void onSetInitialValue(Object defaultValue) {
    // With no XML default, the stored int is used, falling back to the current value, which is 0
    // unless set earlier.
    setValue(defaultValue == null ? getPersistedInt(currentValue) : (Integer) defaultValue);
  }

  public void setValue(int value) {
    // Dependents are notified only when the blocking state actually changes, not on every write.
    boolean wasBlocking = shouldDisableDependents();
    currentValue = value;
    persistInt(value);
    boolean isBlocking = shouldDisableDependents();
    if (isBlocking != wasBlocking) {
      notifyDependencyChange(isBlocking);
    }
  }

  /**
   * A picked value is stored only when it lies within the preference's range.
   */
  public boolean isValid(int value) {
    return value >= minValue && value <= maxValue;
  }

  @Override
  public Object onGetDefaultValue(TypedArray a, int index) {
    // The fallback is the current value when the attribute holds no int.
    return a.getInt(index, currentValue);
  }

  public static class SavedState extends Preference.BaseSavedState {
    public int value;

    public SavedState(Parcel source) {
      super(source);
      // Reads in the same order writeToParcel writes: the superclass state first, then the value.
      value = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeInt(value);
    }

    public SavedState(Parcelable superState) {
      super(superState);
    }

    public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }
}
