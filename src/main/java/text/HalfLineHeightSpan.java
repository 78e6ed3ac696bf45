/*
 * Line height span that halves every font metric of the lines it covers, making those lines about
 * half as tall.
 */
package text;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

public final class HalfLineHeightSpan implements LineHeightSpan.WithDensity
{
	public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt metrics)
	{
		chooseHeight(text, start, end, spanstartv, lineHeight, metrics, null);
	}

	/**
	 * Integer division truncates toward zero, so an ascent of -15 becomes -7 and a descent of 5
	 * becomes 2. paint is not used, which lets the shorter overload pass null.
	 */
	public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt metrics, TextPaint paint)
	{
		metrics.top /= 2;
		metrics.bottom /= 2;
		metrics.ascent /= 2;
		metrics.descent /= 2;
		metrics.leading /= 2;
	}
}
