package co.ixtara.reader.api;

import android.os.Parcelable;

/**
 * Travels to ReaderActivity as a Parcelable extra, like StatsSessionListener.
 */
public interface ReaderListener extends Parcelable {
    /**
     * Called with the position the reader or the mini player closed at.
     */
    void onReaderClosed(int position);
}
