/*
 * Line height span that divides every font metric by scale, so a scale of 2 halves the line height
 * and a scale of 0.5 doubles it.
 */
package text;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

public final class ScaleLineHeightSpan implements LineHeightSpan.WithDensity
{
	public final float scale;

	public ScaleLineHeightSpan(float scale)
	{
		this.scale = scale;
	}

	public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt metrics)
	{
		chooseHeight(text, start, end, spanstartv, lineHeight, metrics, null);
	}

	public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt metrics, TextPaint paint)
	{
		// Casting to int truncates toward zero: with a scale of 3, a top of -20 becomes -6. paint
		// is not used, so the shorter overload passes null.
		metrics.top = (int) (metrics.top / this.scale);
		metrics.ascent = (int) (metrics.ascent / this.scale);
		metrics.descent = (int) (metrics.descent / this.scale);
		metrics.bottom = (int) (metrics.bottom / this.scale);
		metrics.leading = (int) (metrics.leading / this.scale);
	}
}
