package reader;

import co.ixtara.reader.util.DictionaryDownloadService;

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
		long previousTotal = this.bytesRead;
		long increment = 0;
		if (readCount != -1)
		{
			increment = readCount;
		}
		this.bytesRead = previousTotal + increment;
		ProgressResponseBody progressResponseBody = this.body;
		long contentLength = progressResponseBody.original.contentLength();
		EventBus.getDefault().post(new ProgressEvent(contentLength > 0 ? (int) (100 * this.bytesRead / contentLength) : 0));
		int state = DictionaryDownloadService.downloadCount;
		return readCount;
	}
}
