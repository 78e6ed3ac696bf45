/*
 * Caches reader preferences from the private "SETTINGS" SharedPreferences in fields that the
 * constructor loads once. Each setter updates its field and then writes the same key with apply,
 * which saves in the background, so code reading the fields sees the new value at once.
 * getInstance keeps a single shared instance.
 */
package reader;

import android.content.Context;
import android.content.SharedPreferences;

public final class Settings
{
	public static Settings instance;

	public final SharedPreferences prefs;

	public int animation;
	public boolean volumeUsed;
	public boolean keepAwake;
	public boolean verticalScroll;
	public boolean progressBarEnabled;
	public int audioSkipTime;
	public String dictionaryUrl;
	public String ambientPackUrl;

	public Settings(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		this.prefs = prefs;
		// Defaults used when a key is missing: animation 0, volume use and keep-awake on, vertical
		// scroll and the progress bar off, skip time 10000 ms.
		this.animation = prefs.getInt("animation", 0);
		this.volumeUsed = prefs.getBoolean("isVolumeUsed", true);
		this.keepAwake = prefs.getBoolean("isKeepAwake", true);
		this.verticalScroll = prefs.getBoolean("vertical_scroll", false);
		prefs.getInt("lastUsedHighLightColor", 2);
		prefs.getBoolean("show_tutorial", true);
		prefs.getBoolean("download_only", false);
		this.progressBarEnabled = prefs.getBoolean("enableProgressBar", false);
		this.audioSkipTime = prefs.getInt("audioSkipTime", 10000);
		prefs.getInt("pages_options", 0);
		this.dictionaryUrl = prefs.getString("dictionary_url", "https://dictionary-cdn.example/static/dictionary.zip");
		this.ambientPackUrl = prefs.getString("ambient_pack_url", "https://dictionary-cdn.example/static/ambient.zip");
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static Settings getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new Settings(context);
		}
		return instance;
	}

	/**
	 * Each setter must write the same key that the constructor reads, or the saved value is not
	 * picked up on the next load.
	 */
	public final void setAnimation(int animationIndex)
	{
		this.animation = animationIndex;
		this.prefs.edit().putInt("animation", this.animation).apply();
	}

	/**
	 * The parameter is a boxed Boolean, so passing null throws NullPointerException when it is
	 * unboxed into the field.
	 */
	public final void setVolumeUsed(Boolean isVolumeUsed)
	{
		this.volumeUsed = isVolumeUsed;
		this.prefs.edit().putBoolean("isVolumeUsed", this.volumeUsed).apply();
	}

	/**
	 * Follows the same unboxing rule as setVolumeUsed.
	 */
	public final void setKeepAwake(Boolean isKeepAwake)
	{
		this.keepAwake = isKeepAwake;
		this.prefs.edit().putBoolean("isKeepAwake", this.keepAwake).apply();
	}

	public final void setVerticalScroll(boolean isVerticalScroll)
	{
		this.verticalScroll = isVerticalScroll;
		this.prefs.edit().putBoolean("vertical_scroll", this.verticalScroll).apply();
	}

	public final void setProgressBarEnabled(boolean isEnabled)
	{
		this.progressBarEnabled = isEnabled;
		this.prefs.edit().putBoolean("enableProgressBar", this.progressBarEnabled).apply();
	}
}
