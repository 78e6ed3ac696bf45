/*
 * OkHttp interceptor that sends each request on unchanged and replaces the response body with a
 * ProgressResponseBody, so reading the body reports download progress.
 */
package reader;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class ProgressInterceptor implements Interceptor
{
	public final ProgressListener tracker;

	public ProgressInterceptor(ProgressListener progressListener)
	{
		this.tracker = progressListener;
	}

	@Override
	public final Response intercept(Interceptor.Chain chain) throws IOException
	{
		Response originalResponse = chain.proceed(chain.request());
		return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), this.tracker)).build();
	}
}
