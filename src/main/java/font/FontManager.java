/*
 * Gives every Font value a Typeface loaded from the app assets and indexes the fonts by name. A
 * font with no asset path, or whose asset fails to load, gets Typeface.DEFAULT instead. The
 * typeface is set on the Font object itself, so any code holding that value sees the same
 * typeface.
 */
package font;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import co.ixtara.reader.api.Font;

import java.util.HashMap;

public final class FontManager
{
	public static FontManager instance;

	public final HashMap fonts = new HashMap(Font.values().length);

	public FontManager(Context context)
	{
		AssetManager am = context.getAssets();
		for (Font font : Font.values())
		{
			Typeface tf;
			if (font.getAssetPath() == null)
			{
				font.setTypeface(Typeface.DEFAULT);
			}
			else
			{
				try
				{
					tf = Typeface.createFromAsset(am, font.getAssetPath());
					font.setTypeface(tf);
				}
				catch (Exception e)
				{
					font.setTypeface(Typeface.DEFAULT);
				}
			}
			// Fonts that share a name keep only the last one put into the map.
			this.fonts.put(font.getName(), font);
		}
	}
}
