/*
 * Turns a pinch into stepped text-size changes for the reader's notes view. Each time the finger
 * span grows past 1.25 times, or shrinks below 0.75 times, the span recorded at the last step, the
 * size moves by 2 within 10..34 and the span is recorded again. The new size is then pushed into
 * the font panel when one exists. The mixer is set inactive on each scale event and active again
 * when the gesture ends; the handler is always cast to ReaderScreen, so it must be one.
 */
package reader.gesture;

import android.view.ScaleGestureDetector;

import ui.adapters.ReaderPagerAdapter;

import reading.ReaderScreen;
import fragments.SoundMixerFragment;
import reading.NotesStore;

public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    /**
     * Span at the start of the pinch or at the last size step. Ratios are measured against it, so
     * small finger movements accumulate until one threshold is crossed.
     */
    public float lastSpan = 0f;
    public final TouchHandler handler;

    public ScaleListener(TouchHandler handler) {
        this.handler = handler;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        lastSpan = detector.getCurrentSpan();
        return true;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        // With lastSpan 200 and a current span of 260, the ratio is 1.3, so the size grows and 260
        // becomes the new baseline. The next step up then needs a span above 325.
        if (detector.getCurrentSpan() / lastSpan > 1.25) {
            lastSpan = detector.getCurrentSpan();
            NotesStore notes = ((ReaderScreen) handler).notesStore;
            // Steps only while below 34, so 32 becomes 34 and 34 stays. The shrink branch stops at
            // 10 in the same way.
            if (notes.textSize < 34) {
                notes.textSize = notes.textSize + 2;
                notes.textView.setTextSize(notes.textSize);
                applyTextSize(notes);
            }
        }
        else if (detector.getCurrentSpan() / lastSpan < 0.75) {
            lastSpan = detector.getCurrentSpan();
            NotesStore notes = ((ReaderScreen) handler).notesStore;
            if (notes.textSize > 10) {
                notes.textSize = notes.textSize - 2;
                notes.textView.setTextSize(notes.textSize);
                applyTextSize(notes);
            }
        }
        SoundMixerFragment mixer = ((ReaderScreen) handler).notesStore.mixer;
        // Runs on every scale event, including those that cross no threshold.
        if (mixer != null) mixer.setActive(false);
        return true;
    }

    // Pushes the reader's text size into the font panel, if one is open and the size is in range
    private static void applyTextSize(NotesStore notes) {
        SoundMixerFragment panel = notes.fontPanel;
        int size = notes.textSize;
        // The range check matches the 10..34 limits used by onScale.
        if (panel != null && size >= 10 && size <= 34) {
            panel.fontSize = size;
            panel.dirty = true;
            ReaderPagerAdapter adapter = panel.adapter;
            adapter.textSize = size;
            adapter.sampleText.setTextSize(size);
            adapter.refresh(panel.selectedIndex);
            panel.sizeLabel.setText(String.valueOf(size));
            panel.lastFontSize = size;
            adapter.textSize = panel.fontSize;
            adapter.sampleText.setTextSize(panel.fontSize);
            adapter.refresh(panel.selectedIndex);
            panel.sizeLabel.setText(String.valueOf(panel.fontSize));
            panel.applyChanges();
        }
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        super.onScaleEnd(detector);
        SoundMixerFragment mixer = ((ReaderScreen) handler).notesStore.mixer;
        // Restores the mixer that onScale deactivated.
        if (mixer != null) mixer.setActive(true);
    }
}
