/*
 * Checks library start-up and two helpers. ReaderManager.initialize must connect both services,
 * register the default font and create the download and player notification channels.
 * SaveBookManager must copy a book file and store a key row for it, with or without keys.
 * ArabicNormalizer must fold text according to its style number.
 */
package co.ixtara.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.database.Cursor;
import android.graphics.Typeface;

import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.ReaderManager;

import database.ReaderDatabase;

import font.FontManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import reader.ArabicNormalizer;
import reader.UiUtils;

@RunWith(RobolectricTestRunner.class)
public class LibraryStartTest {
    @Test
    public void initializeConnectsServicesLoadsFontsAndMakesChannels() throws Exception {
        Application app = ReaderTestSupport.initReader();
        assertNotNull(ReaderManager.getInstance().getAmbientSoundService());
        assertNotNull(ReaderManager.getInstance().getAudioSyncService());
        // The font map's default entry is Font.DEFAULT, which uses the platform default typeface.
        assertEquals(Font.DEFAULT, FontManager.instance.fonts.get("default"));
        assertEquals(Typeface.DEFAULT, Font.DEFAULT.getTypeface());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("CHANNEL_DOWNLOAD_ID"));
        assertNotNull(manager.getNotificationChannel(ReaderManager.CHANNEL_PLAYER_ID));
    }

    @Test
    public void saveWritesTheBookFileAndKeepsItsKey() throws Exception {
        Application app = ReaderTestSupport.initReader();
        File source = ReaderTestSupport.writeBook(app, ReaderTestSupport.info("epub", "ar"));
        ReaderTestSupport.saveBook(app, 12, source);
        // The saved copy must match the source byte for byte.
        File saved = new File(UiUtils.getBookFilePath(app, 12));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(saved.toPath()));
        try (Cursor cursor = ReaderDatabase.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT key FROM book_key WHERE book_id = ?", new String[]{"12"})) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(0).trim().length() > 0);
        }
        // With keys the book is made by createIxtaraFile, from the same book file.
        assertTrue(co.ixtara.reader.api.SaveBookManager.save(app, 13, source.getPath(), "key id", "secret"));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(UiUtils.getBookFilePath(app, 13)).toPath()));
    }

    @Test
    public void normalizeFoldsLettersForBothStyles() {
        // Style below 6: alef forms fold to bare alef, tatweel and non-letters drop out, and the
        // end fragment's last letter becomes ha.
        assertEquals("\u0627\u0628\u0647", ArabicNormalizer.normalize(1, "\u0623\u0640\u0628 \u0625!"));
        // Style 6 and up: ta marbuta and ya forms fold too, and the al- and wa- prefixes go.
        assertEquals("\u0643\u062a\u0627\u0628\u0647", ArabicNormalizer.normalize(6, "\u0627\u0644\u0643\u062a\u0627\u0628\u0629"));
        assertEquals("\u0641\u064a", ArabicNormalizer.normalize(6, "\u0648\u0641\u0649"));
    }
}
