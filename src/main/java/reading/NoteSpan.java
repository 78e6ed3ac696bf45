package reading;

import co.ixtara.reader.api.NotesAndMarks;

/**
 * The selection mark, with the note it edits; null for a new selection.
 */
public final class NoteSpan extends MarkSpan {
    public final NotesAndMarks note;

    public NoteSpan(NotesAndMarks note) {
        this.note = note;
    }
}
