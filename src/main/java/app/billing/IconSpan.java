/*
 * A text span that draws a tinted drawable resource inline. getDrawable builds the drawable
 * through MapUtils with bounds set to its intrinsic size. For baseline alignment, draw places that
 * drawable itself so its bottom edge sits on the text baseline. Every other alignment is left to
 * DynamicDrawableSpan.
 */
package app.billing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import app.route.map.MapUtils;

public class IconSpan extends DynamicDrawableSpan
{
	public final Context context;
	public final int iconResId;
	/**
	 * Passed unchanged to MapUtils.getTintedDrawable, so it may be null.
	 */
	public final Integer tintColor;

	public IconSpan(Context cx, int verticalAlignment, int iconResId, Integer tintColor)
	{
		super(verticalAlignment);
		this.context = cx;
		this.iconResId = iconResId;
		this.tintColor = tintColor;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
	{
		if(mVerticalAlignment != ALIGN_BASELINE)
			super.draw(canvas, text, start, end, x, top, y, bottom, paint);
		else
		{
			Drawable d = getDrawable();
			canvas.save();
			// Example: baseline y = 40 and a drawable 24 px tall give transY = 16, so the icon
			// occupies 16..40 and rests on the baseline.
			int transY = y - d.getBounds().bottom;
			canvas.translate(x, transY);
			d.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public Drawable getDrawable()
	{
		Drawable drawable = MapUtils.getTintedDrawable(context, iconResId, tintColor);
		// Bounds start at (0,0) so that draw's translation alone decides the on-screen position.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}
}
