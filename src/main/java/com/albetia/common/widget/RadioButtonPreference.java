/*
 * Makes preferences that share a key act as a radio group. Each entry's XML default value is the
 * option it stands for. Selecting an entry unchecks the other entries with the same key on the
 * screen and stores its option as the key's string value. When the list is bound, each row's
 * button is checked if the stored string equals its option.
 */
package com.albetia.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.preference.PreferenceViewHolder;

import com.albetia.smartbusroute4.R;

public class RadioButtonPreference extends Preference {

  /**
   * Set only after a bind, so setChecked may run before any button exists.
   */
  public RadioButton radioButton;
  public String value;

  public RadioButtonPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public RadioButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public RadioButtonPreference(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.preferenceStyle);
  }

  public RadioButtonPreference(Context context) {
    this(context, null);
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // The radio button lives in the standard widget frame and is created once. Later binds find it
    // again by its id and reuse it.
    ViewGroup layout = (ViewGroup) holder.findViewById(android.R.id.widget_frame);
    if(layout != null) {
      radioButton = (RadioButton) layout.findViewById(R.id.radio);
      if(radioButton == null) {
        radioButton = new AppCompatRadioButton(layout.getContext(), null, R.attr.radioButtonStyle);
        radioButton.setId(R.id.radio);
        radioButton.setGravity(Gravity.CENTER);
        // Not clickable or focusable, so taps reach the preference row and go through onClick.
        radioButton.setClickable(false);
        radioButton.setFocusable(false);
        radioButton.setFocusableInTouchMode(false);
        layout.addView(radioButton);
      }
      // With nothing stored, no entry is checked.
      String currentValue = getPersistedString(null);
      boolean checked = currentValue != null && currentValue.equals(value);
      radioButton.setChecked(checked);
      layout.setVisibility(View.VISIBLE);
    }
  }

  // Clicking the preference selects it
  @Override
  public void onClick() {
    setChecked(true);
  }

  @Override
  public Object onGetDefaultValue(TypedArray a, int index) {
    // The default value is kept as this entry's option rather than only used as an initial value.
    value = a.getString(index);
    return value;
  }

  public void setChecked(boolean checked) {
    if(radioButton != null) {
      radioButton.setChecked(checked);
    }
    if(checked) {
      // Uncheck the other radio buttons sharing the same key
      String key = getKey();
      // Only direct children of the preference screen are scanned; entries inside nested groups
      // are not unchecked.
      if((key != null) && (getPreferenceManager() != null)){
        PreferenceGroup group = getPreferenceManager().getPreferenceScreen();
        final int preferenceCount = group.getPreferenceCount();
        for(int i = 0; i < preferenceCount; i++){
          Preference preference = group.getPreference(i);
          if(key.equals(preference.getKey())) {
            if(preference instanceof RadioButtonPreference && preference != this) {
              ((RadioButtonPreference) preference).setChecked(false);
            }
          }
        }
      }
      // Only checking stores a value. Unchecking leaves the stored value for the newly selected
      // entry.
      persistString(value);
    }
  }
}
