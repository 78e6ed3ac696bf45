/*
 * Caches one notes row's child views, kept in the row's tag by NotesAndMarksAdapter.
 */
package ui.adapters;

import android.widget.ImageView;
import android.widget.TextView;

public final class NotesRowHolder {
    public TextView header;
    public TextView detail;
    public TextView location;
    public ImageView icon;
    public ImageView colorIcon;
}
