package text;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

public final class HalfLineHeightSpan implements LineHeightSpan.WithDensity
{
	public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt paint)
	{
		chooseHeight(text, start, end, spanstartv, v, paint, null);
	}

	public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt paint, TextPaint textpaint)
	{
		paint.top /= 2;
		paint.bottom /= 2;
		paint.ascent /= 2;
		paint.descent /= 2;
		paint.leading /= 2;
	}
}
