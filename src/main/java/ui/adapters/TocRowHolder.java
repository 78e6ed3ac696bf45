/*
 * Caches a table-of-contents row's title and location views.
 */
package ui.adapters;

import android.widget.TextView;

public final class TocRowHolder {

    public TextView title;
    public TextView location;
}
