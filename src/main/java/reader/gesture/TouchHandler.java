/*
 * Base touch listener for the reader screen that splits touches between a selection mode and
 * gesture detection. While not selecting, each event goes to the tap detector and then to the
 * scale detector, and the scale detector's result is returned. A long press sets selecting through
 * hitTest. From then on, move events extend the selection, and the up event ends it, merges
 * overlapping highlights into one, sets the rebuilt text and shows the menu. Subclasses must also
 * be ReaderScreen, since this is cast to it throughout.
 */
package reader.gesture;

import android.text.SpannableString;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import co.ixtara.reader.api.NotesAndMarks;

import reading.HighlightSpan;
import reading.MarkSpan;
import reading.NoteSpan;
import reading.NotesStore;
import reading.ReaderScreen;

import reader.UiUtils;

public abstract class TouchHandler implements View.OnTouchListener {
    /**
     * True from a long press whose hitTest succeeded until the next ACTION_UP. While it is true,
     * neither detector sees events.
     */
    public boolean selecting = false;

    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;

    public TouchHandler(FragmentActivity activity) {
        // Both listeners receive this handler so they can read and change selecting and reach the
        // notes store.
        this.scaleDetector = new ScaleGestureDetector(activity, new ScaleListener(this));
        // Support long-press selection
        GestureDetector detector = new GestureDetector(activity, new TapListener(this), null);
        this.gestureDetector = detector;
        detector.setIsLongpressEnabled(true);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Every event is consumed while selecting, so a pinch or tap cannot begin in the middle of
        // a selection.
        if (selecting) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                handleMove((ReaderScreen) this, x, y);

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                selecting = false;
                int x = (int) event.getX();
                int y = (int) event.getY();
                ReaderScreen screen = (ReaderScreen) this;
                handleSelectEnd(screen.notesStore, x, y);
            }
            return true;
        }
        gestureDetector.onTouchEvent(event);
        return scaleDetector.onTouchEvent(event);
    }

    private static void handleMove(ReaderScreen screen, int x, int y) {
        NotesStore notes = screen.notesStore;
        // The x coordinate is shifted left by the density scale truncated to an int, so a scale of
        // 2.75 moves it 2 pixels.
        notes.startX = x - (int) UiUtils.getDensityScale(notes.requireActivity());
        notes.lastY = y;
        // A null result leaves the selection range unchanged, but the view is still redrawn below.
        int[] bounds = notes.computeBounds(notes.startX, y);
        if (bounds != null) {
            // The new range runs from the anchored bounds to the hit. With bounds 10..20 and a hit
            // at 30..35, the selection becomes 10..35.
            notes.selectStart = Math.min(notes.boundStart, bounds[0]);
            notes.selectEnd = Math.max(notes.boundEnd, bounds[1]);
            notes.updateSelection(null);
        }
        notes.redraw();
        notes.contentView.invalidate();
    }

    private static void handleSelectEnd(NotesStore notes, int x, int y) {
        // Turns the drawing cache off before the text is replaced, and rebuilds it only after a
        // successful setText.
        notes.drawingCacheOn = false;
        notes.textView.destroyDrawingCache();
        notes.textView.setDrawingCacheEnabled(false);

        if (notes.textView.getText() != null) {
            SpannableString text = new SpannableString(notes.textView.getText());
            // Only the first mark span is handled. Its range seeds the highlight, and its note is
            // read through NoteSpan.
            MarkSpan[] existing = text.getSpans(0, text.length(), MarkSpan.class);
            if (existing != null && existing.length != 0) {
                int spanStart = text.getSpanStart(existing[0]);
                int spanEnd = text.getSpanEnd(existing[0]);
                text.removeSpan(existing[0]);
                NotesAndMarks note = ((NoteSpan) existing[0]).note;
                // Every highlight touching the mark widens the range to their union, so a mark at
                // 10..20 and a highlight at 5..15 give 5..20. Each of these highlights is removed.
                HighlightSpan[] overlap = text.getSpans(spanStart, spanEnd, HighlightSpan.class);
                if (overlap != null) {
                    for (HighlightSpan span : overlap) {
                        int ds = text.getSpanStart(span);
                        int de = text.getSpanEnd(span);
                        if (ds < spanStart) spanStart = ds;
                        if (de > spanEnd) spanEnd = de;
                        NotesAndMarks other = span.note;
                        // When both notes are type 0, their texts are joined with a blank line,
                        // with the note that has the smaller from-offset first. A type 0 note
                        // keeps itself against any other type. When the note is null or not type
                        // 0, the highlight's note replaces it.
                        if (note != null && note.getType() == 0) {
                            if (other.getType() == 0) {
                                if (other.getFromOffset() < note.getFromOffset()) {
                                    note.setDisplayText(other.getDisplayText() + "\n\n" + note.getDisplayText());
                                } else {
                                    note.setDisplayText(note.getDisplayText() + "\n\n" + other.getDisplayText());
                                }
                            }
                        } else {
                            note = other;
                        }
                        text.removeSpan(span);
                    }
                }
                // View positions are mapped to book offsets and then shifted by offsetBase.
                int fromOffset = notes.offsets.toOffset(spanStart) + notes.offsetBase;
                int toOffset = notes.offsets.toOffset(spanEnd) + notes.offsetBase;
                if (note == null) {
                    // With no note from the mark or the highlights, a new type 2 note is created
                    // over the selected text.
                    note = new NotesAndMarks(fromOffset, toOffset, 2, notes.textBetween(spanStart, spanEnd), 0, 0);
                } else {
                    note.setFromOffset(fromOffset);
                    note.setToOffset(toOffset);
                    note.setColor(0);
                    // Type 2 notes take their text from the widened range, while type 0 notes keep
                    // their merged text.
                    if (note.getType() == 2) {
                        note.setDisplayText(notes.textBetween(spanStart, spanEnd));
                    }
                }
                // Text inserted at either edge stays outside the highlight.
                text.setSpan(new HighlightSpan(NotesStore.HIGHLIGHT_COLORS[0], note), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                try {
                    notes.textView.setText(text);
                } catch (Exception cause) {
                    notes.selectStart = 0;
                    notes.selectEnd = 0;
                    notes.boundStart = 0;
                    notes.boundEnd = 0;
                    notes.textView.setSelection(0, 0);
                    finishAndMenu(notes, x, y);
                    return;
                }
                notes.textView.buildDrawingCache();
                notes.textView.invalidate();
            }
        }
        finishAndMenu(notes, x, y);
    }

    /**
     * Common ending for both the success and the failure paths. It finishes the selection,
     * reactivates the mixer and opens the menu with true.
     */
    private static void finishAndMenu(NotesStore notes, int x, int y) {
        notes.finishSelection();
        notes.contentView.invalidate();
        notes.mixer.setActive(true);
        NotesStore.showMenu(notes, x, y, true);
    }

    /**
     * Decides whether a long press at these view coordinates starts a selection, and the result is
     * stored in selecting.
     */
    public abstract boolean hitTest(int x, int y);
}
