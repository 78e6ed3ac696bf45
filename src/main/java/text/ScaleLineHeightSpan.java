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

	public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt paint)
	{
		chooseHeight(text, start, end, spanstartv, v, paint, null);
	}

	public final void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt paint, TextPaint textpaint)
	{
		paint.top = (int) (paint.top / this.scale);
		paint.ascent = (int) (paint.ascent / this.scale);
		paint.descent = (int) (paint.descent / this.scale);
		paint.bottom = (int) (paint.bottom / this.scale);
		paint.leading = (int) (paint.leading / this.scale);
	}
}
