package co.ixtara.reader.api;

import android.os.Parcelable;

/**
 * Essentially, this library extends Parcelable for the sole purpose of having a listener inside ReaderActivity for retrieving and handling of final stats of each finished reading session
 */
public interface StatsSessionListener extends Parcelable {
    /**
     * Called with the stored session when the mini player closes; the row is deleted right after.
     */
    void onReadingSessionEnd(ReadingSession session);
}
