/*
 * Background loader that builds a BookSnapshot of chapter pages around a target page. On its first
 * run it either reads the book from the archive or lays out the pages of a previous snapshot again
 * with the current style. Either way it then builds missing chapters until the page count passes
 * the located page plus 6 or no chapter is missing. Later runs, with current already set, fill
 * every missing chapter of the same snapshot and return a new snapshot built from it. Cancellation
 * makes the fill loops return null, and any exception during loading also gives null.
 */
package reader.loader;

import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.AsyncTaskLoader;

import co.ixtara.reader.api.IxtaraFileInfo;

import book.BookInfoReader;
import book.BookSnapshot;
import book.PageList;

import book.Chapter;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import paging.Page;
import paging.PageBuilder;
import paging.PageLayout;
import paging.SpanStyle;

import parser.SpanParser;

import text.HalfLineHeightSpan;
import text.ScaleLineHeightSpan;

public final class BookLoader extends AsyncTaskLoader {

    /**
     * Matches a blank line between paragraphs. buildText places a half-height line span on the
     * second newline of each match.
     */
    public static final Pattern PARAGRAPH_BREAK = Pattern.compile("\n\n");
    public final String path;
    public final int position;
    public final SpanStyle style;
    public final PageLayout layout;
    public final String bookId;
    /**
     * Set by the first load. Its presence switches later loads from building a snapshot to filling
     * the existing one.
     */
    public BookSnapshot current;
    public final BookSnapshot previous;
    /**
     * Set by onCanceled and checked each time a fill loop finds a gap, which lets a running fill
     * stop between chapters.
     */
    public boolean canceled = false;

    public BookLoader(FragmentActivity activity, BookSnapshot previous, String path, int position, SpanStyle style, PageLayout layout, String bookId) {
        super(activity);
        this.previous = previous;
        this.path = path;
        this.position = position;
        this.style = style;
        this.layout = layout;
        this.bookId = bookId;
    }

    @Override
    public final void onStartLoading() {
        // Always forces a new load, so no result kept from an earlier run is delivered instead.
        forceLoad();
    }

    @Override
    public final Object loadInBackground() {
        // Cleared first, so a cancellation of an earlier run does not stop this one.
        canceled = false;
        try {
            if (previous == null) {
                if (current != null) {
                    // A limit of Integer.MAX_VALUE means the fill stops only when no chapter is
                    // missing or when it is canceled.
                    BookSnapshot filled = fillForward(Integer.MAX_VALUE);
                    if (filled != null) {
                        return new BookSnapshot(filled);
                    }
                    return null;
                }
                // Only the first run for a loader with no previous snapshot reads chapter metadata
                // from the file.
                return loadFromStart(this.bookId);
            }
            if (current != null) {
                BookSnapshot filled = fillBackward(Integer.MAX_VALUE);
                if (filled != null) {
                    return new BookSnapshot(filled);
                }
                return null;
            }
            return loadFromPrevious();
        }
        catch (Exception exception) {
            return null;
        }
    }

    @Override
    public final void onCanceled(Object data) {
        super.onCanceled(data);
        canceled = true;
    }

    public final BookSnapshot loadFromStart(String id) {
        BookInfoReader.prepare(id);
        IxtaraFileInfo readInfo = BookInfoReader.readInfo(this.path);
        Chapter[] readChapters = BookInfoReader.readChapters(this.path);
        if (readChapters == null) {
            return null;
        }
        int chapterNo;
        // Finds the first chapter after index 0 that starts beyond position, then steps back one.
        // With start pages 0, 12 and 30, position 20 gives chapterNo 2, which starts at 12. A
        // position of 30 or more falls through to the last chapter.
        if (this.position > 0) {
            chapterNo = 1;
            boolean found = false;
            for (int n = 1; n < readChapters.length; n++) {
                if (this.position < readChapters[n].startPage) {
                    found = true;
                    chapterNo = n;
                    break;
                }
            }
            if (!found) {
                chapterNo = readChapters.length;
            }
        } else {
            // With no target page, reading starts at the book's recorded start chapter, clamped to
            // at least 1.
            chapterNo = Math.max(readInfo.startChapter, 1);
        }
        SpannableStringBuilder text = buildText(readInfo, chapterNo);
        int index = chapterNo - 1;
        Chapter chapter = readChapters[index];
        int pageOffset;
        if (this.position == 0) {
            pageOffset = 0;
        } else {
            // The page within the chapter, so position 20 in a chapter starting at 12 gives 8.
            pageOffset = this.position - chapter.startPage;
        }
        Page page = PageBuilder.build(text, chapterNo, chapter.startPage, pageOffset, this.style);
        this.current = new BookSnapshot(this.path, readInfo, readChapters, page);
        int locate = this.current.pages.locate(index, pageOffset);
        // Pre-builds nearby chapters when 5 or fewer pages lie past the located one. With count 10
        // and locate 6, fillForward(12) builds until count exceeds 12 or nothing is missing.
        if (this.current.pages.count - locate <= 5) {
            fillForward(locate + 6);
        }
        return this.current;
    }

    /**
     * Scans the slots for a gap. For each gap it builds the chapter returned by nextMissing, a
     * 1-based number as the chapters index shows, and then restarts the scan. It returns current
     * once there are no gaps, once count passes limit or once nextMissing gives -1, and returns
     * null if canceled when a gap is found.
     */
    public final BookSnapshot fillForward(int limit) {
        BookSnapshot snapshot = this.current;
        IxtaraFileInfo info = snapshot.info;
        Chapter[] chapters = snapshot.chapters;
        PageList pageList = snapshot.pages;
    loop:
        while (true) {
            Page[] slots = pageList.slots;
            for (Page slot : slots) {
                if (slot == null) {
                    if (this.canceled) {
                        return null;
                    }
                    int nextMissing;
                    if (pageList.count <= limit && (nextMissing = pageList.nextMissing()) != -1) {
                        Page built = PageBuilder.build(buildText(info, nextMissing), nextMissing, chapters[nextMissing - 1].startPage, 0, this.style);
                        // A chapter that can't be read takes one empty page, so the fill goes on
                        // past it.
                        if (built == null) {
                            // The empty page keeps that chapter's start page, so page numbering
                            // for later chapters stays aligned.
                            built = PageBuilder.build(new SpannableStringBuilder("\n"), nextMissing, chapters[nextMissing - 1].startPage, 0, this.style);
                        }
                        pageList.put(built);
                        // The scan restarts after each put, reading the slots array again.
                        continue loop;
                    }
                    return this.current;
                }
            }
            return this.current;
        }
    }

    /**
     * Reuses the previous snapshot's chapter text and start offset and only builds the pages again
     * with the current style. The chapter search matches loadFromStart, but a position of 0 or
     * less always means chapter 1.
     */
    public final BookSnapshot loadFromPrevious() {
        BookSnapshot old = this.previous;
        IxtaraFileInfo readInfo = old.info;
        Chapter[] readChapters = old.chapters;
        PageList pageList = old.pages;
        int chapterNo = 1;
        if (this.position > 0) {
            boolean found = false;
            for (int n = 1; n < readChapters.length; n++) {
                if (this.position < readChapters[n].startPage) {
                    found = true;
                    chapterNo = n;
                    break;
                }
            }
            if (!found) {
                chapterNo = readChapters.length;
            }
        }
        int index = chapterNo - 1;
        // Slots are indexed by chapter index, so slot index holds chapter chapterNo.
        Page page = pageList.slots[index];
        int offset = page.offset;
        int pageOffset = this.position - offset;
        Page built = PageBuilder.build(page.text, page.chapterNo, offset, pageOffset, this.style);
        // The span style and book id are taken from the previous snapshot, not from this loader's
        // fields.
        this.current = new BookSnapshot(readInfo, readChapters, built, this.previous.spanStyle, this.previous.bookId);
        int locate = this.current.pages.locate(index, pageOffset);
        if (this.current.pages.count - locate <= 5) {
            fillBackward(locate + 6);
        }
        return this.current;
    }

    /**
     * Works like fillForward, but each missing chapter is rebuilt from the previous snapshot's
     * text when that slot is filled. Only chapters the previous snapshot never built are read from
     * the archive.
     */
    public final BookSnapshot fillBackward(int limit) {
        PageList pageList = this.current.pages;
    loop:
        while (true) {
            Page[] slots = pageList.slots;
            for (Page slot : slots) {
                if (slot == null) {
                    if (this.canceled) {
                        return null;
                    }
                    int nextMissing;
                    if (pageList.count <= limit && (nextMissing = pageList.nextMissing()) != -1) {
                        Page built;
                        Page page = this.previous.pages.slots[nextMissing - 1];
                        if (page == null) {
                            built = PageBuilder.build(buildText(this.current.info, nextMissing), nextMissing, this.current.chapters[nextMissing - 1].startPage, 0, this.style);
                        } else {
                            built = PageBuilder.build(page.text, page.chapterNo, page.offset, 0, this.style);
                        }
                        if (built == null) {
                            built = PageBuilder.build(new SpannableStringBuilder("\n"), nextMissing, this.current.chapters[nextMissing - 1].startPage, 0, this.style);
                        }
                        pageList.put(built);
                        continue loop;
                    }
                    return this.current;
                }
            }
            return this.current;
        }
    }

    /**
     * Reads a chapter's text and its companion ".spans" entry from the archive and parses them
     * into styled text, then adds layout spans. It returns null when either part is missing. The
     * two format branches differ only in which byte reader is used.
     */
    public final SpannableStringBuilder buildText(IxtaraFileInfo info, int chapterNo) {
        SpannableStringBuilder parse;
        if (info.formatVersion < 10) {
            BookInfoReader.prepare(this.bookId);
            String chapterText = BookInfoReader.readText(chapterNo, this.path);
            String spanData = null;
            File file = new File(this.path);
            // A missing file leaves the span data null, so the method returns null.
            if (file.exists()) {
                try {
                    ZipFile zipFile = new ZipFile(file);
                    try {
                        ZipEntry entry = zipFile.getEntry(BookInfoReader.entryName(chapterNo).concat(".spans"));
                        if (entry != null) {
                            byte[] bytes = BookInfoReader.readBytes(zipFile.getInputStream(entry));
                            spanData = new String(bytes, "utf8");
                        }
                    } catch (Exception e) {
                        spanData = null;
                    }
                    // Closing is attempted even after a failed read, and a failed close also drops
                    // the span data.
                    try {
                        zipFile.close();
                    } catch (Exception e) {
                        // the spans are discarded when the archive cannot be closed
                        spanData = null;
                    }
                } catch (Exception e) {
                    spanData = null;
                }
            }
            if (chapterText == null || spanData == null) {
                return null;
            }
            parse = SpanParser.parse(chapterText, spanData, this.layout);
        } else {
            BookInfoReader.prepare(this.bookId);
            String chapterText = BookInfoReader.readText(chapterNo, this.path);
            String spanData = null;
            File file = new File(this.path);
            if (file.exists()) {
                try {
                    ZipFile zipFile = new ZipFile(file);
                    try {
                        ZipEntry entry = zipFile.getEntry(BookInfoReader.entryName(chapterNo).concat(".spans"));
                        if (entry != null) {
                            byte[] bytes = BookInfoReader.readStream(zipFile.getInputStream(entry));
                            spanData = new String(bytes, "utf8");
                        }
                    } catch (Exception e) {
                        spanData = null;
                    }
                    try {
                        zipFile.close();
                    } catch (Exception e) {
                        // the spans are discarded when the archive cannot be closed
                        spanData = null;
                    }
                } catch (Exception e) {
                    spanData = null;
                }
            }
            if (chapterText == null || spanData == null) {
                return null;
            }
            parse = SpanParser.parse(chapterText, spanData, this.layout);
        }
        // Each image is centered and its line height is scaled by the style's line scale.
        ImageSpan[] images = parse.getSpans(0, parse.length(), ImageSpan.class);
        if (images != null) {
            for (ImageSpan image : images) {
                int spanStart = parse.getSpanStart(image);
                int spanEnd = parse.getSpanEnd(image);
                parse.setSpan(new ScaleLineHeightSpan(this.style.lineScale), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                parse.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Matches do not overlap, so "\n\n\n\n" yields breaks at 0 and 2 while "\n\n\n" yields
        // only 0. A match at 40 puts the span on 41..42.
        Matcher matcher = PARAGRAPH_BREAK.matcher(parse.toString());
        while (matcher.find()) {
            int start = matcher.start();
            parse.setSpan(new HalfLineHeightSpan(), start + 1, start + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Guarantees a trailing newline, so empty text becomes a single "\n".
        if (parse.length() == 0 || parse.charAt(parse.length() - 1) != '\n') {
            parse.append('\n');
        }
        return parse;
    }
}
