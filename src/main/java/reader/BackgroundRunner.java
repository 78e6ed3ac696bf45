/*
 * Runs Callables one at a time on a single worker thread, in the order they were submitted, and
 * hands each result to a ResultCallback on the main thread. A null callback simply discards the
 * result.
 */
package reader;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundRunner
{
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public final Handler mainHandler = new Handler(Looper.getMainLooper());

	public final void runAsync(Callable callable, ResultCallback callback) {
		this.executor.execute(() ->
		{
			try
			{
				// A callable that returns null looks the same to the callback as one that failed.
				final Object result = callable.call();
				this.mainHandler.post(() ->
				{
					if (callback != null)
					{
						callback.onResult(result);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				// A failed task still answers, with a null result.
				this.mainHandler.post(() ->
				{
					if (callback != null)
					{
						callback.onResult(null);
					}
				});
			}
		});
	}
}
