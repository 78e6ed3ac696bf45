/*
 * Bundles a book's path, details, chapters, span style and id with a PageList of its laid out
 * chapters. The copy constructor shares every field except pages, which gets its own PageList, so
 * puts into the copy leave the original's slots and count alone.
 */
package book;

import co.ixtara.reader.api.IxtaraFileInfo;

import paging.Page;
import paging.SpanStyle;

/**
 * What BookLoader hands the reader: the book's details, chapters and laid out pages.
 */
public final class BookSnapshot {
    public final String path;
    public final IxtaraFileInfo info;
    public final Chapter[] chapters;
    public final PageList pages;
    public final SpanStyle spanStyle;
    public final String bookId;

    public BookSnapshot(BookSnapshot other) {
        path = other.path;
        info = other.info;
        chapters = other.chapters;
        pages = new PageList(other.pages);
        spanStyle = other.spanStyle;
        bookId = other.bookId;
    }

    /**
     * path only; spanStyle and bookId stay null.
     */
    public BookSnapshot(String path, IxtaraFileInfo info, Chapter[] chapters, Page page) {
        this(path, info, chapters, page, null, null);
    }

    public BookSnapshot(IxtaraFileInfo info, Chapter[] chapters, Page page, SpanStyle spanStyle, String bookId) {
        this(null, info, chapters, page, spanStyle, bookId);
    }

    /**
     * chapters must be non-null, since its length sizes the PageList, and page.chapterNo must lie
     * between 1 and chapters.length for the first put to succeed.
     */
    private BookSnapshot(String path, IxtaraFileInfo info, Chapter[] chapters, Page page, SpanStyle spanStyle, String bookId) {
        this.path = path;
        this.info = info;
        this.chapters = chapters;
        this.pages = new PageList(chapters.length);
        this.pages.put(page);
        this.spanStyle = spanStyle;
        this.bookId = bookId;
    }
}
