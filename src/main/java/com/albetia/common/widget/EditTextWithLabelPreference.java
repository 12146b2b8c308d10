/*
 * An EditTextPreference with one extra label, read from the "label" XML attribute as either a
 * resource reference or literal text. Each constructor calls the matching base constructor. The
 * context-only constructor leaves the label null.
 */
package com.albetia.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class EditTextWithLabelPreference extends EditTextPreference
{
  public String label;
  
  public EditTextWithLabelPreference(Context context, AttributeSet attrs, final int defStyle, final int defStyleDefault)
  {
    super(context, attrs, defStyle, defStyleDefault);
    label = readLabelAttribute(context, attrs, null, "label");
  }
  
  /**
   * Resolves a nonzero resource id to its string, otherwise returns the raw attribute text, and
   * returns null when there are no attributes.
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
  
  public EditTextWithLabelPreference(Context context, AttributeSet attrs, final int defStyle)
  {
    super(context, attrs, defStyle);
    label = readLabelAttribute(context, attrs, null, "label");
  }
  
  public EditTextWithLabelPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    label = readLabelAttribute(context, attrs, null, "label");
  }
  
  public EditTextWithLabelPreference(Context context)
  {
    super(context);
  }
}
