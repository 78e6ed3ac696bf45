package paging;

import android.text.SpannableStringBuilder;

/**
 * One chapter laid out into pages: its text, its 1-based number, the book page it starts on
 * (offset) and the text position at which each of its pages starts.
 */
public final class Page {
    public final SpannableStringBuilder text;
    public final int chapterNo;
    public final int offset;
    public final int[] breaks;

    public Page(SpannableStringBuilder text, int chapterNo, int offset, int[] breaks) {
        this.text = text;
        this.chapterNo = chapterNo;
        this.offset = offset;
        this.breaks = breaks;
    }

    public int pageCount() {
        return breaks.length;
    }

    public int pageStart(int page) {
        return breaks[page];
    }

    public int pageEnd(int page) {
        return page + 1 < breaks.length ? breaks[page + 1] : text.length();
    }
}
