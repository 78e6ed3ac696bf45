package reader;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

public abstract class UiUtils
{
	public static Toast toast;

	public static float getDensityScale(FragmentActivity activity)
	{
		return ((Context) activity).getResources().getDisplayMetrics().densityDpi / 160.0F * 10;
	}

	public static String getBookFilePath(Context context, int bookId)
	{
		return context.getFilesDir().getPath() + "/" + "bookshelf" + "/" + bookId + "";
	}
}
