/*
 * A text span that draws its text in the paint's colour and reports the same width and line
 * metrics as plain text.
 */
package app.billing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;

public class OutlinedTextSpan extends ReplacementSpan {
	@Override
	public void draw(@NonNull final Canvas canvas, final CharSequence text, final int start, final int end, final float x, final int top, final int y, final int bottom, @NonNull final Paint paint) {
		final float sw = paint.getStrokeWidth();
		final int color = paint.getColor();
		final Paint.Style style = paint.getStyle();
		// The transparent zero-width stroke pass draws nothing visible and the fill pass paints
		// the text; afterwards the saved width, colour and style are restored because the layout
		// reuses this Paint for later text.
		paint.setStrokeWidth(0.0f);
		paint.setColor(Color.TRANSPARENT);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawText(text, start, end, x, y, paint);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, start, end, x, y, paint);
		paint.setStrokeWidth(sw);
		paint.setColor(color);
		paint.setStyle(style);
	}

	@Override
	public int getSize(@NonNull final Paint paint, final CharSequence text, final int start, final int end, final Paint.FontMetricsInt fm) {
		if (fm != null) {
			// Copying the paint's metrics keeps the line height the same as unspanned text; the
			// width is the measured text cut to an int.
			final Paint.FontMetricsInt m = paint.getFontMetricsInt();
			fm.top = m.top;
			fm.ascent = m.ascent;
			fm.descent = m.descent;
			fm.bottom = m.bottom;
		}
		return (int)paint.measureText(text, start, end);
	}
}
