/*
 * Opens the reader for book kinds other than audio (PDF, password-protected PDF and standalone)
 * and checks which fragment ReaderActivity places in its container and what that fragment
 * receives. Saved books go through ReaderTestSupport and ReaderBuilder. The protected and
 * standalone cases build the ReaderActivity intent by hand, with a type extra of 1 or 2. The PDF
 * case also drives the toolbar's auto-hide and the notes screen.
 */
package co.ixtara.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import co.ixtara.reader.api.ReaderBuilder;

import fragments.PdfReaderFragment;
import fragments.ProtectedBookFragment;
import fragments.StandaloneFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * The smallest bytes with a PDF header and end marker, enough for the file comparisons below.
     */
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes();
    private Activity host;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ReaderTestSupport.initReader();
    }

    @Test
    public void pdfBookGoesToThePdfScreenWithItsPdf() throws Exception {
        ReaderTestSupport.saveBook(host, 6, ReaderTestSupport.writeBook(host, ReaderTestSupport.info("pdf", "ar"), "book.pdf", PDF));
        // setPosition(2) reaches the fragment as its position field.
        ReaderActivity reader = ReaderTestSupport.open(host, new ReaderBuilder(host, 6).setPosition(2)).get();
        PdfReaderFragment pdf = (PdfReaderFragment) reader.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals(2, pdf.position);
        // The fragment's pdfFile holds the book's book.pdf entry unchanged.
        assertArrayEquals(PDF, Files.readAllBytes(pdf.pdfFile.toPath()));
        // The toolbar hides after its delay; a tap on the page brings it back.
        View toolbar = reader.findViewById(R.id.toolbar_container);
        // Four seconds of looper time is past the toolbar's hide delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, toolbar.getVisibility());
        // A down followed by an up at the same point counts as a tap on the page.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            reader.findViewById(R.id.pdf_page).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        }
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        shadowOf(reader).clickMenuItem(R.id.menu_notes);
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        // From a PDF, the notes menu opens TabsActivity with a single tab.
        assertEquals(1, ((ViewPager) tabs.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void protectedBookOpensThePdfAtItsPath() throws Exception {
        File file = File.createTempFile("locked", ".pdf");
        Files.write(file.toPath(), PDF);
        // Type 1 opens a file path with a password and a search query instead of a saved book id.
        Intent intent = new Intent(host, ReaderActivity.class).putExtra("type", 1)
                .putExtra("book_path", file.getPath()).putExtra("password", "secret").putExtra("query", "harbour");
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        ProtectedBookFragment book = (ProtectedBookFragment) reader.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals("secret", book.password);
        assertEquals("harbour", book.query);
        // The fragment opens the file at the given path directly.
        assertEquals(file, book.pdfFile);
    }

    @Test
    public void standaloneBookShowsItsFirstPage() throws Exception {
        ReaderTestSupport.saveBook(host, 7, ReaderTestSupport.writeBook(host, ReaderTestSupport.info("epub", "ar")));
        Intent intent = new Intent(host, ReaderActivity.class).putExtra("type", 2).putExtra("bookId", 7);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        StandaloneFragment book = (StandaloneFragment) reader.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The first page's fragment and its text view load asynchronously, so the test waits for
        // both.
        ReaderTestSupport.waitFor(() -> book.adapter.fragments.get(0) != null
                && ((reading.NotesStore) book.adapter.fragments.get(0)).textView != null);
        assertEquals(ReaderTestSupport.CHAPTER_1 + "\n",
                ((reading.NotesStore) book.adapter.fragments.get(0)).textView.getText().toString());
        // The first page shows chapter 1 with a trailing newline, and the snapshot counts two
        // pages.
        assertTrue(book.snapshot.pages.count == 2);
    }
}
