/*
 * Static helpers for screen density and for the on-disk path of a book.
 */
package reader;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

public abstract class UiUtils
{
	public static Toast toast;

	public static float getDensityScale(FragmentActivity activity)
	{
		// densityDpi divided by 160, then multiplied by 10: 320 dpi gives 20.0.
		return activity.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 10;
	}

	public static String getBookFilePath(Context context, int bookId)
	{
		// Book 42 maps to the app files directory plus "/bookshelf/42".
		return context.getFilesDir().getPath() + "/" + "bookshelf" + "/" + bookId;
	}
}
