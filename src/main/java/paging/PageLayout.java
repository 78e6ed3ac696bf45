package paging;

import android.graphics.Typeface;

/**
 * What SpanParser needs of the page: the base typeface that bold and italic spans derive from.
 */
public final class PageLayout {
    public final Typeface typeface;

    public PageLayout(Typeface typeface) {
        this.typeface = typeface;
    }
}
