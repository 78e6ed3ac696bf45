package viewer;

import reading.NotesStore;

/**
 * Hands NoteEditDialog the page whose notes it saves.
 */
public final class NotesManager {
    public final NotesStore store;

    public NotesManager(NotesStore store) {
        this.store = store;
    }
}
