/*
 * Metric-affecting span that stretches glyphs horizontally by scaleX. It applies the scale both
 * when measuring and when drawing, so line breaking matches the drawn width.
 */
package text;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public final class ScaleXSpan extends MetricAffectingSpan
{
	public final float scaleX;

	public ScaleXSpan(float scale)
	{
		this.scaleX = scale;
	}

	public final void updateDrawState(TextPaint textPaint)
	{
		textPaint.setTextScaleX(this.scaleX);
	}

	public final void updateMeasureState(TextPaint textPaint)
	{
		textPaint.setTextScaleX(this.scaleX);
	}
}
