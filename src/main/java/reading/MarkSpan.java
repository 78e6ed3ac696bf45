/*
 * A background-colour span in one fixed selection colour, which subclasses such as NoteSpan
 * extend.
 */
package reading;

import android.text.style.BackgroundColorSpan;

/**
 * Marks the text being selected.
 */
public class MarkSpan extends BackgroundColorSpan {
    public static final int SELECTION_COLOR = 0x6690A4AE;

    public MarkSpan() {
        super(SELECTION_COLOR);
    }
}
