package book;

/**
 * One chapter of a book: its character offset in the book, its first page and page count, its
 * audio duration in seconds (mp3 books) and its title.
 */
public final class Chapter {
    public final int offset;
    public final int startPage;
    public final int pageCount;
    public final int duration;
    public final String title;

    public Chapter(int offset, int startPage, int pageCount, int duration, String title) {
        this.offset = offset;
        this.startPage = startPage;
        this.pageCount = pageCount;
        this.duration = duration;
        this.title = title;
    }
}
