/*
 * Tracks one reading session at a time for a book and turns it into saved ReadingSession records.
 * The maps are read as offset to length and as key to page count. endSession sets the end time,
 * builds the covered arrays and computes pages read. When anything was covered, it saves the
 * session through ReaderDatabase. It then always opens a new session through startSession, which
 * clears both maps, so tracking goes on without a gap.
 */
package reader;

import android.content.Context;

import co.ixtara.reader.api.ReadingSession;

import database.ReaderDatabase;

import java.util.HashMap;
import java.util.TreeMap;
import java.util.UUID;

public final class ReadingSessionTracker 
{
	public static ReadingSessionTracker instance;

	public final Context context;

	public int totalPages;
	public int offset;
	public  ReadingSession session;

	/**
	 * The TreeMap keeps offsets in ascending order, so the covered arrays come out sorted and
	 * their last entry is the highest offset; keys and values must be Integer.
	 */
	public final TreeMap offsetsRead = new TreeMap();
	public final HashMap pagesRead = new HashMap();

	public static ReadingSessionTracker getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ReadingSessionTracker(context);
		}
		return instance;
	}

	public ReadingSessionTracker(Context context)
	{
		this.context = context;
	}

	public final void endSession()
	{
		if (this.session == null)
		{
			return;
		}
		this.session.setEndTimeMillis(System.currentTimeMillis());
		int [][] coveredArrays = buildCoveredArrays();
		this.session.setCoveredOffsetArray(coveredArrays[0]);
		this.session.setCoveredLengthArray(coveredArrays[1]);

		int total = 0;

		for (Object o : this.pagesRead.keySet())
		{
			int v = (Integer) o;
			total += (Integer) this.pagesRead.get(v);
		}
		// Pages read is the total divided by totalPages, rounded: 30 with 4 pages gives 7.5, which
		// rounds to 8. With totalPages 0 the float division gives Infinity, or NaN when the total
		// is also 0, and Math.round turns these into Integer.MAX_VALUE or 0.
		this.session.setPagesRead(Math.round((float) total / this.totalPages));
		if (coveredArrays[0].length != 0)
		{
			// The end offset is the highest covered start offset, not where that range ends. The
			// new session is created before the old one is saved.
			this.session.setEndOffset(coveredArrays[0][coveredArrays[0].length - 1]);
			ReadingSession previousSession = this.session;
			this.session = startSession(previousSession.getBookId(), previousSession.getBookFileId(), previousSession.getEndOffset());
			ReaderDatabase.getInstance(this.context).saveSession(previousSession);
			return;
		}
		// When nothing was covered, the current session is discarded without saving and replaced
		// by one that starts at its end offset.
		this.session = startSession(this.session.getBookId(), this.session.getBookFileId(), this.session.getEndOffset());
	}

	/**
	 * Returns the new session without storing it in this.session. Because it clears the shared
	 * maps, endSession has to build its arrays before calling it.
	 */
	public final ReadingSession startSession(int bookId, int bookFileId, int startOffset)
	{
		ReadingSession session = new ReadingSession();
		session.setBookId(bookId);
		session.setBookFileId(bookFileId);

		session.setStartTimeMillis(System.currentTimeMillis());
		session.setEndTimeMillis(System.currentTimeMillis());
		session.setStartOffset(startOffset);

		String uuid = UUID.randomUUID().toString();
		session.setUuid(uuid);
		session.setMd5(ReadingSession.generateMD5(uuid));

		this.offsetsRead.clear();
		this.pagesRead.clear();

		return session;
	}

	public final int[][] buildCoveredArrays()
	{
		// Row 0 holds the offsets and row 1 holds the matching lengths at the same index; both
		// rows are empty when nothing was read.
		int [][] array = new int[2][this.offsetsRead.keySet().size()];
		int i = 0;
		for (Object key : this.offsetsRead.keySet())
		{
			int offset = (Integer) key;
			array[0][i] = offset;
			array[1][i] = (Integer) this.offsetsRead.get(offset);
			i++;
		}
		return array;
	}
}
