/*
 * Draws a map scale bar over a map. On each draw it asks a listener for the map projection and
 * converts two screen points one bar-length apart into a ground distance. It rounds that distance
 * down to a readable metric value and a readable imperial value, shrinks the bar to match each,
 * and asks the listener for the label text. Nothing is drawn until a listener with a non-null
 * projection is set; gravity, colour and width fraction only take effect on the next draw.
 */
package com.albetia.common.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

public class MapScaleView extends View {

  /**
   * Unit codes passed to the listener's getScaleLabel so it can format the rounded value with the
   * right unit.
   */
  public static final int UNIT_TYPE_METERS = 0;
  public static final int UNIT_TYPE_KILOMETERS = 1;
  public static final int UNIT_TYPE_FEET = 2;
  public static final int UNIT_TYPE_MILES = 3;

  /**
   * Fraction of the view width the longest bar may use, kept within 0 to 1 by setWidthPercentage;
   * it starts at 1, the whole width.
   */
  private float mWidthPercentage;

  /**
   * Pixel sizes set in init from the display density; the tick height also reserves vertical room
   * above the bar.
   */
  private float mScaleLegendTickHeight;
  private float mScaleLegendTextHeight;
  private float mScaleLegendPadding;
  private float mScaleLegendTextPadding;

  private final Paint mScaleLegendPaint;
  private final Paint mScaleLegendTextPaint;

  /**
   * Scratch objects reused on every draw, so drawing allocates no Point or result array.
   */
  private final Point mTempPoint;
  private final float[] mTempFloat1;

  /**
   * Starts at 0, which matches none of the gravity checks, so the bar defaults to the top-left
   * corner inside the padding.
   */
  private int mGravity;
  private int mColor;

  private OnMapScaleViewListener mListener;

  public MapScaleView(Context context) {
    super(context);
    mScaleLegendPaint = new Paint();
    mScaleLegendTextPaint = new Paint();
    mTempPoint = new Point();
    mTempFloat1 = new float[1];
    mWidthPercentage = 1F;
    init(context);
  }

  public MapScaleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mScaleLegendPaint = new Paint();
    mScaleLegendTextPaint = new Paint();
    mTempPoint = new Point();
    mTempFloat1 = new float[1];
    mWidthPercentage = 1F;
    init(context);
  }

  public MapScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    mScaleLegendPaint = new Paint();
    mScaleLegendTextPaint = new Paint();
    mTempPoint = new Point();
    mTempFloat1 = new float[1];
    mWidthPercentage = 1F;
    init(context);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public MapScaleView(Context context, AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    mScaleLegendPaint = new Paint();
    mScaleLegendTextPaint = new Paint();
    mTempPoint = new Point();
    mTempFloat1 = new float[1];
    mWidthPercentage = 1F;
    init(context);
  }

  /**
   * Measures the distance covered by maxLegendSize pixels at the bar's row, then draws a bar whose
   * length fits the rounded metric value or the rounded imperial value, whichever is longer. The
   * metric tick and label go below the line, and the imperial tick and label go above it.
   */
  private void drawScaleLegend(Canvas c) {
    if (mListener == null) {
      return;
    }
    Projection projection = mListener.getProjection();
    if (projection == null) {
      return;
    }
    int viewWidth = getWidth();
    int viewHeight = getHeight();
    // For example, a 1000 px wide view at 0.5 gives a 500 px limit; a percentage of 0 makes this
    // 0, and nothing is drawn.
    int maxLegendSize = Math.round(viewWidth * mWidthPercentage);
    if (maxLegendSize == 0) {
      return;
    }

    int xOffset = 0;
    int alignment = 0;
    // alignment records the horizontal choice (0 start, 1 end, 2 centre) so the offset can be
    // recomputed once the real bar width is known.
    if ((mGravity & Gravity.START) == Gravity.START) {
      xOffset = Math.round(mScaleLegendPadding);
      alignment = 0;
    } else if ((mGravity & Gravity.END) == Gravity.END) {
      xOffset = viewWidth - (Math.round(mScaleLegendPadding) + maxLegendSize);
      alignment = 1;
    } else if ((mGravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
      xOffset = (viewWidth - maxLegendSize) >> 1;
      alignment = 2;
    } else {
      xOffset = Math.round(mScaleLegendPadding);
    }

    int yOffset = 0;
    // The bar's row sits far enough from the top edge to fit the taller of a tick or the label
    // above the line, plus padding.
    if ((mGravity & Gravity.TOP) == Gravity.TOP) {
      yOffset = Math.round(
          Math.max(mScaleLegendTickHeight, mScaleLegendTextPadding + mScaleLegendTextHeight)
              + mScaleLegendPadding);
    } else if ((mGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
      yOffset = Math.round(
          viewHeight - (
              Math.max(mScaleLegendTickHeight, mScaleLegendTextPadding + mScaleLegendTextHeight)
                  + mScaleLegendPadding));
    } else if ((mGravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
      yOffset = viewHeight >> 1;
    } else {
      yOffset = Math.round(
          Math.max(mScaleLegendTickHeight, mScaleLegendTextPadding + mScaleLegendTextHeight)
              + mScaleLegendPadding);
    }

    // The two points span the full maximum width at the bar's row, so the measured distance is
    // what maxLegendSize pixels cover there.
    mTempPoint.set(xOffset, yOffset);
    LatLng p1 = projection.fromScreenLocation(mTempPoint);
    mTempPoint.set(xOffset + maxLegendSize, yOffset);
    LatLng p2 = projection.fromScreenLocation(mTempPoint);
    Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, mTempFloat1);
    CharSequence metricLabel;
    CharSequence imperialLabel;
    float scaleLegendWidth1;
    // Above 1000 m the metric value is in kilometres. For example, 2345 m is 2.345 km, rounds down
    // to 2, and a 500 px limit gives a width of 500 × 2 / 2.345 ≈ 426.5 px. A distance under one
    // unit rounds to 0 and gives a zero-width segment.
    if (mTempFloat1[0] > 1000D) {
      double distance = mTempFloat1[0] / 1000D;
      int distanceInt = roundDown((int) distance);
      scaleLegendWidth1 = Double.valueOf(maxLegendSize * (distanceInt / distance)).floatValue();
      metricLabel = mListener.getScaleLabel(distanceInt, UNIT_TYPE_KILOMETERS);
    } else {
      double distance = mTempFloat1[0];
      int distanceInt = roundDown((int) distance);
      scaleLegendWidth1 = Double.valueOf(maxLegendSize * (distanceInt / distance)).floatValue();
      metricLabel = mListener.getScaleLabel(distanceInt, UNIT_TYPE_METERS);
    }
    // Meters to feet
    float scaleLegendWidth2;
    // 3.2808399 feet per metre and 5280 feet per mile. Continuing the example, 2345 m is about
    // 7693.6 ft, or 1.457 miles, which rounds down to 1, giving 500 / 1.457 ≈ 343 px.
    if (mTempFloat1[0] * 3.2808399D > 5280D) {
      double distance = (mTempFloat1[0] * 3.2808399D) / 5280D;
      int distanceInt = roundDown((int) distance);
      scaleLegendWidth2 = Double.valueOf(maxLegendSize * (distanceInt / distance)).floatValue();
      imperialLabel = mListener.getScaleLabel(distanceInt, UNIT_TYPE_MILES);
    } else {
      double distance = (mTempFloat1[0] * 3.2808399D);
      int distanceInt = roundDown((int) distance);
      scaleLegendWidth2 = Double.valueOf(maxLegendSize * (distanceInt / distance)).floatValue();
      imperialLabel = mListener.getScaleLabel(distanceInt, UNIT_TYPE_FEET);
    }

    // The bar runs to the longer of the two segments, so both ticks fall on it; in the example
    // this is 426.5 px.
    float legendWidth = Math.max(scaleLegendWidth1, scaleLegendWidth2);
    // End and centre placement assumed the full maximum width, so they are redone with the actual
    // width. Start placement needs no change because its left edge stays fixed.
    if (legendWidth < maxLegendSize) {
      if (alignment == 1) {
        xOffset = Long.valueOf(
            Math.round(
                viewWidth - ((double) legendWidth + mScaleLegendPadding))).intValue();
      } else if (alignment == 2) {
        xOffset = Long.valueOf(Math.round(((double) viewWidth - legendWidth) / 2D)).intValue();
      }
    }

    // The first tick marks the shared zero point and spans both above and below the line.
    c.drawLine(xOffset, yOffset, xOffset + legendWidth, yOffset, mScaleLegendPaint);
    c.drawLine(xOffset, yOffset - mScaleLegendTickHeight, xOffset, yOffset + mScaleLegendTickHeight,
        mScaleLegendPaint);

    // The metric end tick points downward and the imperial end tick upward, each next to its own
    // label.
    c.drawLine(xOffset + scaleLegendWidth1, yOffset, xOffset + scaleLegendWidth1,
        yOffset + mScaleLegendTickHeight, mScaleLegendPaint);
    c.drawLine(xOffset + scaleLegendWidth2, yOffset, xOffset + scaleLegendWidth2,
        yOffset - mScaleLegendTickHeight, mScaleLegendPaint);
    // The imperial label's baseline sits just above the line. The metric label is shifted down by
    // the text height, so its top sits just below the line.
    c.drawText(imperialLabel, 0, imperialLabel.length(),
        xOffset + mScaleLegendTextPadding, yOffset - mScaleLegendTextPadding, mScaleLegendTextPaint);
    c.drawText(metricLabel, 0, metricLabel.length(),
        xOffset + mScaleLegendTextPadding,
        yOffset + mScaleLegendTextPadding + mScaleLegendTextHeight, mScaleLegendTextPaint);
  }

  /**
   * Scales every size to the screen: a 2 dp stroke, 16 dp ticks, 14 sp text, 1.5 dp padding and 4
   * dp text padding.
   */
  private void init(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    Rect textBounds = new Rect();

    mColor = Color.BLACK;
    mScaleLegendPaint.setColor(Color.BLACK);
    mScaleLegendPaint.setAntiAlias(true);
    mScaleLegendPaint.setStrokeWidth(2F * metrics.density);
    mScaleLegendTickHeight = 16F * metrics.density;

    mScaleLegendTextPaint.setColor(mColor);
    mScaleLegendTextPaint.setAntiAlias(true);
    mScaleLegendTextPaint.setTextSize(14F * metrics.scaledDensity);
    // The bounds of a run of capital letters give the label height used to place the metric label
    // and to reserve room at the top.
    mScaleLegendTextPaint.getTextBounds("MMMMMMMMMMMM", 0, 12, textBounds);
    mScaleLegendTextHeight = Math.abs(textBounds.height()) - 1F;
    mScaleLegendPadding = (3F * metrics.density) / 2F;
    mScaleLegendTextPadding = 4F * metrics.density;
  }

  // Rounds down to a step of 5, 10, 50, 100, 500 or 1000 depending on magnitude
  private int roundDown(int v) {
    // For example, 3 stays 3, 7 becomes 5, 73 becomes 50, 347 becomes 300, and 2345 becomes 2000.
    if (v < 1000) {
      if (v < 500) {
        if (v < 100) {
          if (v < 50) {
            if (v < 10) {
              if (v < 5) {
                return v;
              }
              return v - (v % 5);
            }
            return v - (v % 10);
          }
          return v - (v % 50);
        }
        return v - (v % 100);
      }
      return v - (v % 500);
    }
    return v - (v % 1000);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // The legend is drawn before the superclass draws.
    drawScaleLegend(canvas);
    super.onDraw(canvas);
  }

  /**
   * Both the bar paint and the text paint take the colour.
   */
  public void setColor(int color) {
    mColor = color;
    mScaleLegendPaint.setColor(color);
    mScaleLegendTextPaint.setColor(mColor);
  }

  public void setGravity(int gravity) {
    mGravity = gravity;
  }

  public void setOnGetMapListener(OnMapScaleViewListener listener) {
    mListener = listener;
  }

  /**
   * For example, 1.5 is stored as 1 and -0.2 as 0.
   */
  public void setWidthPercentage(float percentage) {
    mWidthPercentage = Math.min(Math.max(percentage, 0F), 1F);
  }

  /**
   * getProjection returning null skips drawing. getScaleLabel receives the rounded value and one
   * of the UNIT_TYPE codes, and its text is drawn as is.
   */
  public interface OnMapScaleViewListener {

    Projection getProjection();

    CharSequence getScaleLabel(int value, int unitType);
  }
}
