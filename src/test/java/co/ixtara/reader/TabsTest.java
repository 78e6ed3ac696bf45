/*
 * Robolectric tests for the notes-and-chapters screen. A plain host activity saves a book,
 * ReaderActivity opens it, and the intent that its notes menu item starts is passed to a
 * TabsActivity built by the test. The row helper turns the ViewPager to a tab, lays the list out
 * at a fixed size and asks its adapter for one row. That way the assertions read row texts whether
 * or not the row would be on screen. Tab 0 holds notes and marks, and tab 1 holds chapters.
 */
package co.ixtara.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderBuilder;

import fragments.SoundMixerFragment;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import reader.UiUtils;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * Plain activity used as the Context for saving books and building intents; it is rebuilt
     * before each test.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs before any saveBook or open call in a test body, so every test starts from a
        // freshly initialised reader.
        ReaderTestSupport.initReader();
    }

    /**
     * Saves a book of the given type, language "ar", under id 4 and opens it with the given notes
     * (null is allowed, as the empty-tab test shows). It returns only once the reader fragment has
     * a snapshot, so the menu and the tabs see the loaded book.
     */
    private ReaderActivity openReader(String type, ArrayList<NotesAndMarks> notes) throws Exception {
        ReaderTestSupport.saveBook(host, 4, ReaderTestSupport.writeBook(host, ReaderTestSupport.info(type, "ar")));
        ReaderActivity reader = ReaderTestSupport.open(host, new ReaderBuilder(host, 4).setNotesAndMarks(notes)).get();
        SoundMixerFragment fragment = (SoundMixerFragment) reader.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        ReaderTestSupport.waitFor(() -> fragment.snapshot != null);
        return reader;
    }

    /**
     * Robolectric records the started intent instead of launching TabsActivity, so callers build
     * that activity from this intent themselves.
     */
    private static Intent openTabs(ReaderActivity reader) {
        shadowOf(reader).clickMenuItem(R.id.menu_notes);
        return shadowOf(reader).getNextStartedActivity();
    }

    /**
     * Builds a fresh row view for the position through the adapter's getView with a null
     * convertView, so the row need not be visible. Idling after setCurrentItem lets the pager
     * create the tab's page. The exact 480 by 800 measure and layout give the list a size before
     * its adapter is asked.
     */
    private static View row(TabsActivity tabs, int tab, int position) {
        ViewPager pager = tabs.findViewById(R.id.view_pager);
        pager.setCurrentItem(tab);
        ReaderTestSupport.idle();
        ListView list = pager.getChildAt(tab).findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsNotesAndChaptersWithTheirPlaces() throws Exception {
        // Each note's first argument is its start offset. The third is 0 for the row headed Note
        // and 2 for the row headed Highlight.
        ArrayList<NotesAndMarks> notes = new ArrayList<>();
        notes.add(new NotesAndMarks(4, 11, 0, "Old note", 3, 0));
        notes.add(new NotesAndMarks(160, 170, 2, "market square", 0, 0));
        ReaderActivity reader = openReader("epub", notes);
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, openTabs(reader)).setup().get();
        ViewPager pager = tabs.findViewById(R.id.view_pager);
        // Two tabs: notes and marks, then chapters.
        assertEquals(2, pager.getAdapter().getCount());

        View note = row(tabs, 0, 0);
        assertEquals("Note", text(note, R.id.notes_bookmarks_header_text));
        assertEquals("Old note", text(note, R.id.notes_bookmarks_detail_text));
        assertEquals("Page 2", text(note, R.id.notes_bookmarks_location));
        assertEquals("Highlight", text(row(tabs, 0, 1), R.id.notes_bookmarks_header_text));

        // Chapter rows give the book page each chapter starts on: 1 for the first and 4 for the
        // second. That matches the position the reader reports after turning into the second
        // chapter.
        assertEquals("Dawn", text(row(tabs, 1, 0), R.id.table_of_content_chapter_title));
        assertEquals("1", text(row(tabs, 1, 0), R.id.table_of_content_chapter_location));
        assertEquals("4", text(row(tabs, 1, 1), R.id.table_of_content_chapter_location));
    }

    @Test
    public void audioBookChaptersShowTheirDuration() throws Exception {
        // No reader is opened here. The intent carries only the saved book's file path under
        // "path", and TabsActivity lists the chapters from that.
        ReaderTestSupport.saveBook(host, 5, ReaderTestSupport.writeBook(host, ReaderTestSupport.info("mp3", "ar")));
        Intent intent = new Intent(host, TabsActivity.class).putExtra("path", UiUtils.getBookFilePath(host, 5));
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, intent).setup().get();
        // A duration over an hour shows hours, minutes and seconds; the second chapter's shorter
        // one has no hour field.
        assertEquals("01:02:05", text(row(tabs, 1, 0), R.id.table_of_content_chapter_location));
        assertEquals("02:05", text(row(tabs, 1, 1), R.id.table_of_content_chapter_location));
    }

    @Test
    public void tappingAChapterOpensTheReaderThere() throws Exception {
        ReaderActivity reader = openReader("epub", new ArrayList<>());
        Intent request = openTabs(reader);
        ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class, request).setup();
        TabsActivity tabs = controller.get();
        ViewPager pager = tabs.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        ReaderTestSupport.idle();
        ListView list = pager.getChildAt(1).findViewById(R.id.list);
        // Clicks list position 1, the second chapter, with id 1 and no view.
        list.performItemClick(null, 1, 1);
        assertEquals(true, tabs.isFinishing());
        // Robolectric does not route results by itself, so the finished tab screen's result code
        // and intent are handed to the reader here. The reader then turns its pager to the chosen
        // chapter's item.
        shadowOf(reader).receiveResult(request, shadowOf(tabs).getResultCode(), shadowOf(tabs).getResultIntent());
        SoundMixerFragment fragment = (SoundMixerFragment) reader.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertEquals(1, fragment.pager.getCurrentItem());
    }

    @Test
    public void aBookWithoutNotesShowsAnEmptyNotesTab() throws Exception {
        // Null notes, not an empty list.
        ReaderActivity reader = openReader("epub", null);
        TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, openTabs(reader)).setup().get();
        ViewPager pager = tabs.findViewById(R.id.view_pager);
        // No paging or layout is needed first, because tab 0 is current when the screen is built.
        ListView list = pager.getChildAt(0).findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());
    }
}
