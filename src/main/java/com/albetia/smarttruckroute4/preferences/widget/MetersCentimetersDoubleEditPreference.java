/*
 * Edits a length stored as one whole-centimeter string through two integer fields, meters and
 * centimeters, on top of DoubleEditTextWithLabelsPreference. splitValue turns the stored number
 * into the two field strings via GeoMath.toMetersCentimeters, and joinValues combines them back,
 * so these two define the stored format. setTotalCentimeters sends a number through the same split
 * into setValues. formatMetersCentimeters produces a localized summary label for a stored value,
 * with the given spans applied to its two numbers.
 */
package com.albetia.smarttruckroute4.preferences.widget;

import android.content.Context;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;

import com.albetia.common.widget.DoubleEditTextWithLabelsPreference;

import app.geo.math.GeoMath;
import app.route.map.MapUtils;

public class MetersCentimetersDoubleEditPreference extends DoubleEditTextWithLabelsPreference {

    public MetersCentimetersDoubleEditPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MetersCentimetersDoubleEditPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MetersCentimetersDoubleEditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MetersCentimetersDoubleEditPreference(Context context) {
        super(context);
    }

    /**
     * A value that fails Integer.parseInt, such as null, empty text or a number beyond int range,
     * is formatted as the split of 0 instead of throwing. The spans go to
     * MapUtils.highlightAllText, which is given the two formatted numbers to mark within the
     * label.
     */
    public static CharSequence formatMetersCentimeters(Context context, String value, CharacterStyle... spans) {
        int[] meterCentimeters;
        try {
            meterCentimeters = GeoMath.toMetersCentimeters(Integer.parseInt(value), null);
        } catch (NumberFormatException ex) {
            meterCentimeters = GeoMath.toMetersCentimeters(0, null);
        }
        String meterFormatted = context.getString(com.albetia.smartbusroute4.R.string.format_number_integer_with_separator,
                meterCentimeters[0]);
        String centimetersFormatted = context.getString(com.albetia.smartbusroute4.R.string.format_number_integer_with_separator,
                meterCentimeters[1]);
        return MapUtils.highlightAllText(context.getString(com.albetia.smartbusroute4.R.string.label_unit_meters_centimeters,
                meterFormatted, centimetersFormatted),
                new CharSequence[]{meterFormatted, centimetersFormatted},
                spans);
    }

    @Override
    public String[] splitValue(String value) {
        int[] meterCentimeters;
        try {
            meterCentimeters = GeoMath.toMetersCentimeters(Integer.parseInt(value), null);
        } catch (NumberFormatException ex) {
            meterCentimeters = GeoMath.toMetersCentimeters(0, null);
        }
        return new String[]{
                Integer.toString(meterCentimeters[0]),
                Integer.toString(meterCentimeters[1])
        };
    }

    /**
     * A field that fails to parse counts as 0. Meters "2" and centimeters "35" give 2 * 100 + 35 =
     * "235". Centimeters above 99 are kept as they are, so "1" and "150" give "250".
     */
    @Override
    public String joinValues(String metersValue, String centimetersValue) {
        int meters = 0;
        int centimeters = 0;
        try {
            meters = Integer.parseInt(metersValue);
        } catch (NumberFormatException ignored) {
        }
        try {
            centimeters = Integer.parseInt(centimetersValue);
        } catch (NumberFormatException ignored) {
        }
        return Integer.toString(meters * 100 + centimeters);
    }

    public void setTotalCentimeters(int centimeters) {
        int[] feetInches = GeoMath.toMetersCentimeters(centimeters, null);
        setValues(Integer.toString(feetInches[0]), Integer.toString(feetInches[1]));
    }
}
