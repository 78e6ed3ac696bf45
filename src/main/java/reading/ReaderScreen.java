package reading;

import androidx.fragment.app.FragmentActivity;

import reader.gesture.TouchHandler;

/**
 * The touch handler on a page's text: a long press on a word starts a selection there.
 */
public final class ReaderScreen extends TouchHandler {
    public final NotesStore notesStore;

    public ReaderScreen(FragmentActivity activity, NotesStore notesStore) {
        super(activity);
        this.notesStore = notesStore;
    }

    @Override
    public boolean hitTest(int x, int y) {
        int[] bounds = notesStore.computeBounds(x, y);
        if (bounds == null) {
            return false;
        }
        notesStore.boundStart = notesStore.selectStart = bounds[0];
        notesStore.boundEnd = notesStore.selectEnd = bounds[1];
        notesStore.updateSelection(null);
        notesStore.redraw();
        // The pager holds still while the selection runs; its end turns the swipe back on.
        notesStore.mixer.setActive(false);
        return true;
    }
}
