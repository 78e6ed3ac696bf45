/*
 * Span that switches text to the given Typeface and turns on subpixel positioning. It does both
 * when measuring and when drawing, so measured widths match what is drawn. The flag is OR-ed in,
 * which keeps the paint's other flags.
 */
package text;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class TypefaceSpan extends MetricAffectingSpan
{
	public final Typeface typeface;

	public TypefaceSpan(Typeface typeface)
	{
		this.typeface = typeface;
	}

	public final void updateMeasureState(TextPaint paint)
	{
		paint.setTypeface(typeface);
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	public final void updateDrawState(TextPaint paint)
	{
		paint.setTypeface(typeface);
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
