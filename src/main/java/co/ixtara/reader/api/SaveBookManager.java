package co.ixtara.reader.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import co.ixtara.reader.Drm2;

import database.ReaderDatabase;

import reader.UiUtils;

/**
 * Saves books for the reader: creates the encrypted book file and stores its key in the SQLite database.
 */
public class SaveBookManager {

    private SaveBookManager() {
    }

    /**
     * This method creates the book file in local storage and saves its key in the SQLite database.
     * With an empty apiKeyId or apiKeySecret a sample file is created.
     * @param context Context of application
     * @param bookId id of book
     * @param bookPath path of book in local storage which will be encrypted
     * @return true if the book key was stored
     */
    public static boolean save(Context context, int bookId, String bookPath, String apiKeyId, String apiKeySecret) {
        final byte[] bookKey;

        if (apiKeyId.isEmpty() || apiKeySecret.isEmpty()) {
            bookKey = Drm2.createSampleFile(bookPath, UiUtils.getBookFilePath(context, bookId));
        } else {
            bookKey = Drm2.createIxtaraFile(bookPath, apiKeyId, apiKeySecret, UiUtils.getBookFilePath(context, bookId));
        }

        // Base64.DEFAULT wraps lines, so readers must decode with a compatible flag.
        String stringFileKey = Base64.encodeToString(bookKey, Base64.DEFAULT);
        SQLiteDatabase db = ReaderDatabase.getInstance(context).getWritableDatabase();

        if (db != null) {
            ContentValues cv = new ContentValues();
            cv.put("book_id", bookId);
            cv.put("key", stringFileKey);

            // CONFLICT_REPLACE makes a repeated save replace the conflicting row instead of
            // failing.
            long rowId = db.insertWithOnConflict("book_key", null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);

            // insertWithOnConflict returns -1 on error and the new row id otherwise.
            return rowId > 0;
        }
        return false;
    }
}
