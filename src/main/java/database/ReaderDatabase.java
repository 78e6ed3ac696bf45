/*
 * A single SQLite helper over reader.db, built on the application context and shared by every
 * caller. saveSession writes one row per session uuid, storing the two covered arrays as text;
 * getReadingSession reads back the row with the smallest start_time and parses those columns into
 * JSONArrays again.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.ixtara.reader.api.ReadingSession;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The reader's own database: book_key holds each saved book's key, reading_sessions the ended
 * reading sessions until they are handed to the app.
 */
public final class ReaderDatabase extends SQLiteOpenHelper {
    /**
     * Created from the application context, so the shared helper keeps no activity alive.
     */
    private static ReaderDatabase instance;

    private ReaderDatabase(Context context) {
        super(context, "reader.db", null, 1);
    }

    /**
     * synchronized so threads racing on first use cannot create two helpers.
     */
    public static synchronized ReaderDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ReaderDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // book_id is the primary key, so each book holds exactly one key.
        db.execSQL("CREATE TABLE book_key (book_id INTEGER PRIMARY KEY, key TEXT NOT NULL)");
        // covered_offset and covered_length are TEXT because they hold JSON array text rather than
        // numbers.
        db.execSQL("CREATE TABLE reading_sessions (uuid TEXT PRIMARY KEY, md5 TEXT, book_id INTEGER,"
                + " book_file_id INTEGER, pages_read INTEGER, start_offset INTEGER, end_offset INTEGER,"
                + " covered_offset TEXT, covered_length TEXT, start_time INTEGER, end_time INTEGER,"
                + " ad_impressions INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveSession(ReadingSession session) {
        ContentValues values = new ContentValues();
        values.put("uuid", session.getUuid());
        values.put("md5", session.getMd5());
        values.put("book_id", session.getBookId());
        values.put("book_file_id", session.getBookFileId());
        values.put("pages_read", session.getPagesRead());
        values.put("start_offset", session.getStartOffset());
        values.put("end_offset", session.getEndOffset());
        // The values go in as their string form and come back through new JSONArray, so that
        // string must be JSON array text.
        values.put("covered_offset", String.valueOf(session.getCoveredOffset()));
        values.put("covered_length", String.valueOf(session.getCoveredLength()));
        values.put("start_time", session.getStartTime());
        values.put("end_time", session.getEndTime());
        values.put("ad_impressions", session.getAdImpressions());
        // With CONFLICT_REPLACE, saving a session with a uuid already stored overwrites its row
        // instead of failing.
        getWritableDatabase().insertWithOnConflict("reading_sessions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The oldest stored session, or null when none is stored.
     */
    public ReadingSession getReadingSession() throws JSONException {
        // Sorted by start_time and limited to one row, so the earliest-started session is
        // returned.
        try (Cursor cursor = getReadableDatabase().query("reading_sessions", null, null, null, null, null, "start_time", "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ReadingSession session = new ReadingSession();
            session.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
            session.setMd5(cursor.getString(cursor.getColumnIndexOrThrow("md5")));
            session.setBookId(cursor.getInt(cursor.getColumnIndexOrThrow("book_id")));
            session.setBookFileId(cursor.getInt(cursor.getColumnIndexOrThrow("book_file_id")));
            session.setPagesRead(cursor.getInt(cursor.getColumnIndexOrThrow("pages_read")));
            session.setStartOffset(cursor.getInt(cursor.getColumnIndexOrThrow("start_offset")));
            session.setEndOffset(cursor.getInt(cursor.getColumnIndexOrThrow("end_offset")));
            // Text in these columns that is not a JSON array makes this method throw
            // JSONException.
            session.setCoveredOffset(new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("covered_offset"))));
            session.setCoveredLength(new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("covered_length"))));
            session.setStartTime(cursor.getInt(cursor.getColumnIndexOrThrow("start_time")));
            session.setEndTime(cursor.getInt(cursor.getColumnIndexOrThrow("end_time")));
            session.setAdImpressions(cursor.getInt(cursor.getColumnIndexOrThrow("ad_impressions")));
            return session;
        }
    }
}
