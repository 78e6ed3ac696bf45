/*
 * Forwarding source that counts the bytes read and, after every read, posts a ProgressEvent with
 * the percent done to the default EventBus, on the reading thread.
 */
package reader;

import events.ProgressEvent;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;

import org.greenrobot.eventbus.EventBus;

public final class ProgressSource extends ForwardingSource
{
	public long bytesRead = 0L;

	public final ProgressResponseBody body;

	public ProgressSource(ProgressResponseBody body, BufferedSource bufferedSource)
	{
		super(bufferedSource);
		this.body = body;
	}

	@Override // okio.ForwardingSource
	public final long read(Buffer buffer, long byteCount) throws IOException
	{
		long readCount = super.read(buffer, byteCount);
		if (readCount != -1)
		{
			this.bytesRead += readCount;
		}
		long contentLength = this.body.original.contentLength();
		// The percent is computed in long arithmetic: 512 of 2048 bytes gives 25. An unknown
		// length (-1) or a length of 0 gives 0. The end-of-stream read returns -1 and posts again
		// without adding to the count.
		EventBus.getDefault().post(new ProgressEvent(contentLength > 0 ? (int) (100 * this.bytesRead / contentLength) : 0));
		return readCount;
	}
}
