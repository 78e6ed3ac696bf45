/*
 * Robolectric tests for the text reader, run against an epub saved under id 3. They cover paging
 * across chapters, keeping the place, turning selections into highlights and notes, pinch sizing,
 * toolbar and menu, and the reading session delivered on close. The open helper waits until the
 * SoundMixerFragment has a snapshot and the current page's NotesStore has a laid-out text view.
 * The page helper returns null until then, so waitFor can poll it. The touch helpers build
 * MotionEvents by hand, dispatch them to the page's text view and idle the main looper so posted
 * and delayed callbacks run before the assertions.
 */
package co.ixtara.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.dialogs.PageFlipDialog;

import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.ReaderStyle;
import co.ixtara.reader.api.ReadingSession;

import database.ReaderDatabase;

import fragments.SoundMixerFragment;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import paging.Page;
import paging.PageBuilder;
import paging.SpanStyle;

import reader.Settings;

import reading.HighlightSpan;
import reading.NotesStore;

@RunWith(RobolectricTestRunner.class)
public class TextReaderTest {
    private Activity host;

    @Before
    public void setUp() throws Exception {
        host = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        ReaderTestSupport.initReader();
        ReaderTestSupport.saveBook(host, 3, ReaderTestSupport.writeBook(host, ReaderTestSupport.info("epub", "ar")));
    }

    /**
     * Returns only once the current item's page has a text layout, which select and the span
     * checks measure against.
     */
    private ActivityController<ReaderActivity> open(ReaderBuilder builder) throws Exception {
        ActivityController<ReaderActivity> controller = ReaderTestSupport.open(host, builder);
        ReaderTestSupport.waitFor(() -> reader(controller).snapshot != null
                && page(controller, reader(controller).pager.getCurrentItem()) != null);
        return controller;
    }

    private static SoundMixerFragment reader(ActivityController<ReaderActivity> controller) {
        return (SoundMixerFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static NotesStore page(ActivityController<ReaderActivity> controller, int position) {
        // Reads adapter.fragments by pager position. The text view and its layout must both exist
        // before a page is returned.
        NotesStore page = (NotesStore) reader(controller).adapter.fragments.get(position);
        return page != null && page.textView != null && page.textView.getLayout() != null ? page : null;
    }

    private static String pageText(ActivityController<ReaderActivity> controller, int position) throws Exception {
        ReaderTestSupport.waitFor(() -> page(controller, position) != null);
        return page(controller, position).textView.getText().toString();
    }

    /**
     * Single-pointer event with both times set to now. It is recycled after dispatch because
     * obtain takes events from a shared pool.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Long-presses the first character of word and drags to the last character of toWord.
     */
    private static void select(SoundMixerFragment reader, EditText text, String word, String toWord) {
        Layout layout = text.getLayout();
        int from = text.getText().toString().indexOf(word);
        // Index of toWord's last character, not one past it: with quiet at offset 16, the drag
        // ends on 20.
        int to = text.getText().toString().indexOf(toWord) + toWord.length() - 1;
        // Middle of the first line, so both words must lie on that line for the touches to land on
        // them.
        float y = (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
        // The 1 pixel nudge puts the press inside the first character rather than on its left
        // edge.
        touch(text, MotionEvent.ACTION_DOWN, layout.getPrimaryHorizontal(from) + 1, y);
        // A second of looper time with the press held lets the long press fire and start the
        // selection before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // While selecting, a sideways drag can't turn the page.
        assertFalse(reader.pager.isUserInputEnabled());
        // Ten dp in pixels (densityDpi / 160 * 10, so 20 pixels at 320 dpi); the move and release
        // land that far past the last character.
        float density = text.getResources().getDisplayMetrics().densityDpi / 160f * 10;
        touch(text, MotionEvent.ACTION_MOVE, layout.getPrimaryHorizontal(to) + 1 + density, y);
        touch(text, MotionEvent.ACTION_UP, layout.getPrimaryHorizontal(to) + 1 + density, y);
        ReaderTestSupport.idle();
    }

    @Test
    public void opensOnTheFirstPageAndTurnsIntoTheNextChapter() throws Exception {
        ActivityController<ReaderActivity> controller = open(new ReaderBuilder(host, 3));
        SoundMixerFragment reader = reader(controller);
        assertEquals(2, reader.snapshot.pages.count);
        assertEquals(ReaderTestSupport.CHAPTER_1 + "\n", pageText(controller, 0));
        reader.pager.setCurrentItem(1);
        assertEquals(ReaderTestSupport.CHAPTER_2 + "\n", pageText(controller, 1));
        assertEquals(4, reader.position);
    }

    @Test
    public void opensAtThePositionGivenAndKeepsThePlaceOnRefresh() throws Exception {
        ActivityController<ReaderActivity> controller = open(new ReaderBuilder(host, 3).setPosition(4));
        SoundMixerFragment reader = reader(controller);
        assertEquals(1, reader.pager.getCurrentItem());
        // refresh rebuilds the pages asynchronously, and a rise in the adapter's generation
        // counter shows the rebuild has finished.
        int generation = reader.adapter.generation;
        reader.refresh();
        ReaderTestSupport.waitFor(() -> reader.adapter.generation > generation);
        assertEquals(1, reader.pager.getCurrentItem());
        assertEquals(ReaderTestSupport.CHAPTER_2 + "\n", pageText(controller, 1));
    }

    @Test
    public void selectionBecomesAHighlightAndItsNoteIsKept() throws Exception {
        ActivityController<ReaderActivity> controller = open(new ReaderBuilder(host, 3));
        NotesStore page = page(controller, 0);
        SoundMixerFragment reader = reader(controller);
        // Selects harbour through quiet, offsets 4 to 20.
        select(reader, page.textView, "harbour", "quiet");
        assertEquals(1, reader.notesAndMarks.size());
        NotesAndMarks note = reader.notesAndMarks.get(0);
        // A fresh selection is stored as type 2, a mark with no note text, and its display text is
        // the selected words.
        assertEquals(2, note.getType());
        assertEquals("harbour was quiet", note.getDisplayText());
        assertEquals(4, note.getFromOffset());
        HighlightSpan[] spans = page.textView.getText().getSpans(0, page.textView.length(), HighlightSpan.class);
        assertEquals(1, spans.length);

        // Item 0 of the popup shown for the selection opens the note dialog tagged note. Saving
        // text there turns the same object into type 0 carrying that text.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        ReaderTestSupport.idle();
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("note");
        ((EditText) dialog.getView().findViewById(R.id.edit_text)).setText("A calm start");
        dialog.getView().findViewById(R.id.positive_button).performClick();
        ReaderTestSupport.idle();
        assertEquals(0, note.getType());
        assertEquals("A calm start", note.getDisplayText());
        // A drag back from the long-pressed word keeps it too.
        select(reader, page.textView, "dawn", "before");
        // before comes earlier in the text than dawn, so this drag ends at a lower offset than it
        // starts, and the stored text still reads in text order.
        assertEquals("before dawn", reader.notesAndMarks.get(1).getDisplayText());
        // Destroying the activity and reopening with no notes given checks that the note and its
        // highlight come back from storage.
        controller.pause().stop().destroy();

        ActivityController<ReaderActivity> again = open(new ReaderBuilder(host, 3));
        NotesAndMarks kept = reader(again).notesAndMarks.get(0);
        assertEquals("A calm start", kept.getDisplayText());
        assertEquals(1, page(again, 0).textView.getText().getSpans(0, 20, HighlightSpan.class).length);
    }

    @Test
    public void aSelectionOverTwoNotesJoinsTheirTextsEarliestFirst() throws Exception {
        // The two notes cover offsets 4 to 11 (harbour) and 16 to 21 (quiet), so a selection from
        // harbour to quiet overlaps both.
        ArrayList<NotesAndMarks> notes = new ArrayList<>();
        notes.add(new NotesAndMarks(4, 11, 0, "First", 1, 0));
        notes.add(new NotesAndMarks(16, 21, 0, "Second", 1, 0));
        ActivityController<ReaderActivity> controller = open(new ReaderBuilder(host, 3).setNotesAndMarks(notes));
        select(reader(controller), page(controller, 0).textView, "harbour", "quiet");
        // The notes' texts are joined with a blank line between them, earliest offset first.
        assertEquals("First\n\nSecond", page(controller, 0).selectedNote.getDisplayText());
    }

    @Test
    public void aChapterThatCanNotBeReadTakesAnEmptyPage() throws Exception {
        // Book 6 is written with null given for chapters/2.spans, the second chapter's entry.
        ReaderTestSupport.saveBook(host, 6, ReaderTestSupport.writeBook(host, ReaderTestSupport.info("epub", "ar"), "chapters/2.spans", null));
        ActivityController<ReaderActivity> controller = open(new ReaderBuilder(host, 6));
        SoundMixerFragment reader = reader(controller);
        // The unreadable chapter still takes a slot in the page count.
        assertEquals(2, reader.snapshot.pages.count);
        int generation = reader.adapter.generation;
        reader.refresh();
        ReaderTestSupport.waitFor(() -> reader.adapter.generation > generation);
        // After the rebuild, that slot holds only a newline, the same line end other pages close
        // with.
        assertEquals("\n", reader.snapshot.pages.slots[1].text.toString());
    }

    @Test
    public void notesSavedEmptyBecomePlainMarksAndIntentNotesShow() throws Exception {
        ArrayList<NotesAndMarks> notes = new ArrayList<>();
        // Type 0 with note text. The fifth argument, 1, selects HIGHLIGHT_COLORS[1] as the span's
        // background.
        notes.add(new NotesAndMarks(4, 11, 0, "Old note", 1, 0));
        ActivityController<ReaderActivity> controller = open(new ReaderBuilder(host, 3).setNotesAndMarks(notes));
        NotesStore page = page(controller, 0);
        HighlightSpan[] spans = page.textView.getText().getSpans(0, page.textView.length(), HighlightSpan.class);
        assertEquals(1, spans.length);
        // The span starts at the note's from-offset, 4.
        assertEquals(4, page.textView.getText().getSpanStart(spans[0]));
        assertEquals(NotesStore.HIGHLIGHT_COLORS[1], spans[0].getBackgroundColor());

        NotesAndMarks note = reader(controller).notesAndMarks.get(0);
        // Opens the edit dialog directly, without going through the popup menu.
        new app.dialogs.NoteEditDialog(note, new viewer.NotesManager(page)).show(controller.get().getSupportFragmentManager(), "edit");
        ReaderTestSupport.idle();
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("edit");
        ((EditText) dialog.getView().findViewById(R.id.edit_text)).setText("");
        dialog.getView().findViewById(R.id.positive_button).performClick();
        // Saving empty text turns the note into type 2, a plain mark.
        assertEquals(2, note.getType());
        // A turn of the device recreates the dialog's screen with the dialog on it.
        ActivityController<FragmentActivity> screen = org.robolectric.Robolectric.buildActivity(FragmentActivity.class).setup();
        new app.dialogs.NoteEditDialog(note, new viewer.NotesManager(page)).show(screen.get().getSupportFragmentManager(), "edit");
        ReaderTestSupport.idle();
        // recreate destroys and rebuilds the activity, and the fragment manager restores the
        // dialog under its tag.
        screen.recreate();
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("edit"));
    }

    @Test
    public void pinchChangesTheTextSizeWithinItsRange() throws Exception {
        ActivityController<ReaderActivity> controller = open(new ReaderBuilder(host, 3));
        SoundMixerFragment reader = reader(controller);
        NotesStore page = page(controller, 0);
        // All three sizes are set to 32 so the pinch steps from a known value.
        reader.textSize = 32;
        page.textSize = 32;
        reader.fontSize = 32;
        int generation = reader.adapter.generation;
        // Spreading the fingers from 200 to 400 pixels apart raises the size by one step of 2. The
        // page and the label show it at once, before the pages are rebuilt.
        pinch(page, 200, 400);
        assertEquals(34, page.textSize);
        assertEquals("34", reader.sizeLabel.getText().toString());
        // The reader fragment takes the new size only after the rebuild finishes.
        ReaderTestSupport.waitFor(() -> reader.adapter.generation > generation);
        assertEquals(34, reader.textSize);
        // The page is fetched again because the rebuild can put a new NotesStore at position 0. A
        // second spread leaves 34, so no size above it is allowed; pinching in from 400 to 200
        // steps back to 32.
        pinch(page(controller, 0), 200, 400);
        assertEquals(34, reader.textSize);
        pinch(page(controller, 0), 400, 200);
        assertEquals(32, page(controller, 0).textSize);
    }

    /**
     * Two-finger gesture centred at x 250, with each finger span / 2 from the centre, so their
     * distance equals the span given. For 200 to 400, the five events carry spans of 200, 200,
     * 240, 400 and 400: first finger down, second finger down, a small move, the full move, second
     * finger up.
     */
    private static void pinch(NotesStore page, float fromSpan, float toSpan) {
        View view = page.textView;
        long time = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer ids 0 and 1, so the event holds two distinct pointers.
        properties[1].id = 1;
        // The detector takes its baseline on the first move, the second one makes the step.
        float[][] spans = {{fromSpan}, {fromSpan}, {fromSpan + (toSpan - fromSpan) / 5}, {toSpan}, {toSpan}};
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the one going down or
        // up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 250 - spans[i][0] / 2;
            coords[1].x = 250 + spans[i][0] / 2;
            coords[0].y = coords[1].y = 100;
            // The first event, ACTION_DOWN, holds only the first finger.
            int count = i == 0 ? 1 : 2;
            // Events are 10 ms apart, with x and y precision 1 and zero meta state, buttons,
            // device, edge flags, source and flags.
            MotionEvent event = MotionEvent.obtain(time, time + i * 10, actions[i], count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        ReaderTestSupport.idle();
    }

    @Test
    public void tapTogglesTheToolbarAndTheMenuOpensItsScreens() throws Exception {
        ActivityController<ReaderActivity> controller = open(new ReaderBuilder(host, 3));
        ReaderActivity activity = controller.get();
        View toolbar = activity.findViewById(R.id.toolbar_container);
        NotesStore page = page(controller, 0);
        // A tap near the top left hides the toolbar and a second tap shows it again; idling lets
        // delayed tap handling run.
        touch(page.textView, MotionEvent.ACTION_DOWN, 20, 20);
        touch(page.textView, MotionEvent.ACTION_UP, 20, 20);
        ReaderTestSupport.idle();
        assertEquals(View.GONE, toolbar.getVisibility());
        touch(page.textView, MotionEvent.ACTION_DOWN, 20, 20);
        touch(page.textView, MotionEvent.ACTION_UP, 20, 20);
        ReaderTestSupport.idle();
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // Each menu item is clicked through the activity shadow. After idling, the sounds, page
        // options and page flip items have added fragments found by their tags.
        shadowOf(activity).clickMenuItem(R.id.menu_notes);
        Intent tabs = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_font);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.font_panel).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_sounds);
        shadowOf(activity).clickMenuItem(R.id.menu_pages_options);
        shadowOf(activity).clickMenuItem(R.id.menu_page_flip);
        ReaderTestSupport.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("mixer"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("pages_options"));
        PageFlipDialog flip = (PageFlipDialog) activity.getSupportFragmentManager().findFragmentByTag("page_flip");
        // Choosing the second animation stores 2 in Settings at once.
        flip.getView().findViewById(R.id.animation_2).performClick();
        assertEquals(2, Settings.getInstance(activity).animation);
        SoundMixerFragment reader = reader(controller);
        // The parent of the page's content is the view the animation transforms.
        View shown = (View) page(controller, 0).contentView.getParent();
        // The next page turn runs the chosen animation: zoom shrinks the page being turned.
        reader.pager.beginFakeDrag();
        // A fake drag of 100 pixels to the left starts a page turn without touch events.
        reader.pager.fakeDragBy(-100f);
        ReaderTestSupport.idle();
        assertTrue(shown.getScaleX() < 1f);
        reader.pager.endFakeDrag();
    }

    @Test
    public void closingDeliversTheReadingSessionAndItsPositionReopensThere() throws Exception {
        // closed is a static list shared with other tests, so it is emptied first. The listener
        // appends what the reader hands back on close.
        AudioBookTest.closed.clear();
        AudioBookTest.Listener listener = new AudioBookTest.Listener();
        // At text size 100 the first chapter, 3 book pages long, lays out into more pages.
        ReaderStyle large = new ReaderStyle(100, 0, 0, 1, 0);
        // File id 30 and both listeners are passed so the delivered session can be checked.
        ActivityController<ReaderActivity> controller = open(new ReaderBuilder(host, 3).setFileId(30)
                .setReaderStyle(large).setReaderListener(listener).setReadingStatsListener(listener));
        SoundMixerFragment reader = reader(controller);
        Page first = reader.snapshot.pages.slots[0];
        // Index of the first chapter's last laid-out page.
        int last = first.pageCount() - 1;
        assertTrue(last > 3);
        // Visits every page of the first chapter in turn, without animation, idling after each so
        // it counts as read.
        for (int page = 1; page <= last; page++) {
            reader.pager.setCurrentItem(page, false);
            ReaderTestSupport.idle();
        }
        // The back press finishes the reader. By the end of destroy, the session and the position
        // have reached the listener.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        ReadingSession session = (ReadingSession) AudioBookTest.closed.get(0);
        assertEquals(3, session.getBookId());
        assertEquals(30, session.getBookFileId());
        // Each page from 0 to last is counted once, and coveredOffset holds one start offset per
        // page. Entry 1 is where page 1 starts, and the end offset is where the last page starts.
        assertEquals(last + 1, session.getPagesRead());
        assertEquals(last + 1, session.getCoveredOffset().length());
        assertEquals(first.pageStart(1), session.getCoveredOffset().getInt(1));
        assertEquals(first.pageStart(last), session.getEndOffset());
        // Once delivered, no session is left in the database.
        assertNull(ReaderDatabase.getInstance(host).getReadingSession());

        // The second callback value is the position to reopen at.
        int position = (Integer) AudioBookTest.closed.get(1);
        SoundMixerFragment again = reader(open(new ReaderBuilder(host, 3).setReaderStyle(large).setPosition(position)));
        int item = again.pager.getCurrentItem();
        // Reopened at the same size, the pager lands in the last third of the chapter's pages.
        // With 12 pages, last is 11, last - 12 / 3 is 7, and the item must be 8 to 11.
        assertTrue(item <= last && item > last - first.pageCount() / 3);
    }

    @Test
    public void noPageStartsOnTheEmptyLineAfterTheText() {
        // One line a page: each line of text starts a page, the empty one after its newline none.
        Page page = PageBuilder.build(new SpannableStringBuilder("one\ntwo\n"), 1, 1, 0,
                new SpanStyle(20, Typeface.DEFAULT, 1, 1, false, 300, 1));
        assertEquals(2, page.pageCount());
    }
}
