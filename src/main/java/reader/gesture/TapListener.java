/*
 * Routes plain gestures for the reader. A long press asks the handler's hitTest whether a
 * selection starts, and a fling counts as consumed only while selecting. A single tap opens the
 * notes menu at the tap point, with false as the last argument, whereas the end of a selection
 * passes true.
 */
package reader.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

import reading.NotesStore;
import reading.ReaderScreen;

public final class TapListener extends GestureDetector.SimpleOnGestureListener {

    public final TouchHandler handler;

    public TapListener(TouchHandler handler) {
        this.handler = handler;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        // The result becomes the selection-mode flag, which makes TouchHandler.onTouch route the
        // following moves to selection handling.
        handler.selecting = handler.hitTest(x, y);
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        return handler.selecting;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        NotesStore.showMenu(((ReaderScreen) handler).notesStore, (int) e.getX(), (int) e.getY(), false);
        return false;
    }
}
