package reading;

import android.text.style.BackgroundColorSpan;

import co.ixtara.reader.api.NotesAndMarks;

/**
 * Shows a note or highlight in its colour.
 */
public final class HighlightSpan extends BackgroundColorSpan {
    public final NotesAndMarks note;

    public HighlightSpan(int color, NotesAndMarks note) {
        super(color);
        this.note = note;
    }
}
