/*
 * Edits a length stored as one whole-inch string through two integer fields, feet and inches, on
 * top of DoubleEditTextWithLabelsPreference. splitValue turns the stored number into the two field
 * strings via GeoMath.toFeetInches, and joinValues combines them back, so together they define the
 * stored format. setTotalInches sends a number through the same split into setValues. The static
 * formatFeetInches builds a localized summary label for a stored value and styles its two numbers
 * with the given spans.
 */
package com.albetia.smarttruckroute4.preferences.widget;

import android.content.Context;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;

import com.albetia.common.widget.DoubleEditTextWithLabelsPreference;

import app.geo.math.GeoMath;
import app.route.map.MapUtils;

public class FeetInchesDoubleEditPreference extends DoubleEditTextWithLabelsPreference {

    public FeetInchesDoubleEditPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FeetInchesDoubleEditPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FeetInchesDoubleEditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeetInchesDoubleEditPreference(Context context) {
        super(context);
    }

    /**
     * A value that fails Integer.parseInt, such as null, empty text or a number beyond int range,
     * is formatted as the split of 0 rather than throwing. The spans go to
     * MapUtils.highlightAllText along with the two formatted numbers, for it to mark within the
     * label.
     */
    public static CharSequence formatFeetInches(Context context, String value, CharacterStyle... spans) {
        int[] feetInches;
        try {
            feetInches = GeoMath.toFeetInches(Integer.parseInt(value), null);
        } catch (NumberFormatException ex) {
            feetInches = GeoMath.toFeetInches(0, null);
        }
        String feetFormatted = context.getString(com.albetia.smartbusroute4.R.string.format_number_integer_with_separator,
                feetInches[0]);
        String inchesFormatted = context.getString(com.albetia.smartbusroute4.R.string.format_number_integer_with_separator,
                feetInches[1]);
        return MapUtils.highlightAllText(context.getString(com.albetia.smartbusroute4.R.string.label_unit_feet_inches,
                feetFormatted, inchesFormatted),
                new CharSequence[]{feetFormatted, inchesFormatted},
                spans);
    }

    @Override
    public String[] splitValue(String value) {
        int[] feetInches;
        try {
            feetInches = GeoMath.toFeetInches(Integer.parseInt(value), null);
        } catch (NumberFormatException ex) {
            feetInches = GeoMath.toFeetInches(0, null);
        }
        return new String[]{
                Integer.toString(feetInches[0]),
                Integer.toString(feetInches[1])
        };
    }

    /**
     * A field that fails to parse counts as 0, so an empty feet field with inches "7" stores "7".
     * Feet "5" and inches "3" give 5 * 12 + 3 = "63". Inches above 11 are kept as they are, so "1"
     * and "15" give "27".
     */
    @Override
    public String joinValues(String feetValue, String inchesValue) {
        int feet = 0;
        int inches = 0;
        try {
            feet = Integer.parseInt(feetValue);
        } catch (NumberFormatException ignored) {
        }
        try {
            inches = Integer.parseInt(inchesValue);
        } catch (NumberFormatException ignored) {
        }
        return Integer.toString(feet * 12 + inches);
    }

    public void setTotalInches(int inches) {
        int[] feetInches = GeoMath.toFeetInches(inches, null);
        setValues(Integer.toString(feetInches[0]), Integer.toString(feetInches[1]));
    }
}
