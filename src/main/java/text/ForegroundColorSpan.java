package text;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public final class ForegroundColorSpan extends CharacterStyle implements UpdateAppearance
{
	public final int color;

	public ForegroundColorSpan(int i)
	{
		this.color = i;
	}

	public final void updateDrawState(TextPaint textpaint)
	{
		int color = this.color;
		if (color != -1)
		{
			textpaint.setColor(color);
		}
	}
}
