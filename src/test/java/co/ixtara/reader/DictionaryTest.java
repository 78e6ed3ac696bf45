/*
 * Checks when opening a book downloads the dictionary and what the download leaves behind, with
 * MockWebServer serving the dictionary URL. Subscribers on the default EventBus record progress
 * values and the DictionaryEvent in one list. openAndDownload opens a book, runs any
 * DictionaryDownloadService intent the reader started, and waits for that DictionaryEvent. Each
 * test then checks the file at databases/dictionary.db, the recorded progress and the server's
 * requests.
 */
package co.ixtara.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.util.DictionaryDownloadService;

import events.DictionaryEvent;
import events.ProgressEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import reader.Settings;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * A copy-on-write list, since events can be added on another thread while waitFor reads it.
     * Integer entries are progress values.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private Activity host;
    private File dictionary;

    @Subscribe
    public void onEvent(ProgressEvent event) {
        events.add(event.progress);
    }

    @Subscribe
    public void onEvent(DictionaryEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ReaderTestSupport.initReader();
        // Points the download at the mock server. This is set after initReader, which resets
        // Settings.
        Settings.getInstance(host).dictionaryUrl = server.url("/dictionary.zip").toString();
        dictionary = new File(host.getFilesDir().getParentFile(), "databases/dictionary.db");
        EventBus.getDefault().register(this);
        // Drops services started during setup, so the next started service seen is one that
        // opening the book asked for.
        shadowOf(host.getApplication()).clearStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        server.shutdown();
    }

    /**
     * Opens a book and runs the dictionary download that the reader asks for, if it asks.
     */
    private boolean openAndDownload(String language) throws Exception {
        ReaderTestSupport.saveBook(host, 8, ReaderTestSupport.writeBook(host, ReaderTestSupport.info("epub", language)));
        ReaderTestSupport.open(host, new ReaderBuilder(host, 8));
        Intent started = shadowOf(host.getApplication()).getNextStartedService();
        // No started service means the reader asked for no download.
        if (started == null) {
            return false;
        }
        // Runs the download service directly with the captured intent, since Robolectric does not
        // start it.
        Robolectric.buildIntentService(DictionaryDownloadService.class, started).create().startCommand(0, 1);
        ReaderTestSupport.waitFor(() -> events.stream().anyMatch(e -> e instanceof DictionaryEvent));
        return true;
    }

    @Test
    public void englishBookDownloadsTheDictionary() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("dictionary.db"));
            out.write(new byte[20000]);
        }
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip.toByteArray())));
        assertTrue(openAndDownload("en"));
        assertEquals(20000, dictionary.length());
        // The progress values include 100 once the 20000-byte entry is unpacked.
        assertTrue(events.contains(100));
    }

    @Test
    public void noDownloadWithTheDictionaryPresentOrForArabic() throws Exception {
        assertFalse(openAndDownload("ar"));
        dictionary.getParentFile().mkdirs();
        assertTrue(dictionary.createNewFile());
        // With a dictionary file present, even an empty one, an English book asks for no download.
        // Neither open reached the server.
        assertFalse(openAndDownload("en"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void serverErrorLeavesNoDictionaryAndStillTells() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        assertTrue(openAndDownload("en"));
        assertFalse(dictionary.exists());
        // A 500 response still ends with a DictionaryEvent, but no progress value is recorded and
        // no file is left.
        assertNull(events.stream().filter(e -> e instanceof Integer).findFirst().orElse(null));
    }
}
