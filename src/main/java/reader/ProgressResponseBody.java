/*
 * Response body that keeps the original body's type and length but sends every read through a
 * ProgressSource, which posts download percentages.
 */
package reader;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

public final class ProgressResponseBody extends ResponseBody
{
	public BufferedSource bufferedSource;

	public final ResponseBody original;

	public final ProgressListener tracker;

	public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener)
	{
		this.original = responseBody;
		this.tracker = progressListener;
	}

	@Override // okhttp3.ResponseBody
	public final MediaType contentType()
	{
		return this.original.contentType();
	}

	@Override // okhttp3.ResponseBody
	public final long contentLength()
	{
		return this.original.contentLength();
	}

	@Override // okhttp3.ResponseBody
	public final BufferedSource source()
	{
		// The buffered source is created once and then reused, so all reads feed a single
		// ProgressSource and its byte count never starts over.
		if (this.bufferedSource == null)
		{
			this.bufferedSource = Okio.buffer(new ProgressSource(this, this.original.source()));
		}
		return this.bufferedSource;
	}
}
