/*
 * Character span that fills the text background with its color. The color can be changed after the
 * span is created, and the span affects drawing only, not measurement.
 */
package text;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public final class BackgroundColorSpan extends CharacterStyle implements UpdateAppearance
{
	public int color;

	public BackgroundColorSpan()
	{
		this.color = 0xC0FF0042;
	}

	public final void updateDrawState(TextPaint paint)
	{
		paint.bgColor = this.color;
	}
}
