/*
 * Appearance-only span that sets the text color; when color is -1 it leaves the paint's color as
 * it is.
 */
package text;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public final class ForegroundColorSpan extends CharacterStyle implements UpdateAppearance
{
	public final int color;

	public ForegroundColorSpan(int color)
	{
		this.color = color;
	}

	public final void updateDrawState(TextPaint paint)
	{
		// -1 is also opaque white in ARGB, so white cannot be applied through this span.
		if (this.color != -1)
		{
			paint.setColor(this.color);
		}
	}
}
