package book;

import paging.Page;

/**
 * The laid out chapters of a book, one slot per chapter (index chapterNo - 1). count is the number
 * of pages in the filled slots, which the pager shows in chapter order.
 */
public final class PageList {
    public final Page[] slots;
    public int count;

    public PageList(int chapterCount) {
        slots = new Page[chapterCount];
    }

    public PageList(PageList other) {
        slots = other.slots.clone();
        count = other.count;
    }

    public void put(Page page) {
        Page old = slots[page.chapterNo - 1];
        count += page.pageCount() - (old == null ? 0 : old.pageCount());
        slots[page.chapterNo - 1] = page;
    }

    /**
     * The 1-based number of the chapter to lay out next: the first empty slot after a filled one,
     * else the last empty slot before the filled ones; -1 when every slot is filled.
     */
    public int nextMissing() {
        int first = -1;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                if (first == -1) first = i;
            } else if (first != -1) {
                return i + 1;
            }
        }
        if (first == -1) {
            return slots.length == 0 ? -1 : 1;
        }
        return first == 0 ? -1 : first;
    }

    /**
     * The pager position of page pageOffset of the chapter in slot index.
     */
    public int locate(int index, int pageOffset) {
        int position = 0;
        for (int i = 0; i < index; i++) {
            if (slots[i] != null) position += slots[i].pageCount();
        }
        Page page = slots[index];
        return position + Math.max(0, Math.min(pageOffset, page == null ? 0 : page.pageCount() - 1));
    }

    /**
     * The filled slot holding pager position, and the page within it in page[1].
     */
    public Page pageAt(int position, int[] pageInChapter) {
        for (Page page : slots) {
            if (page == null) continue;
            if (position < page.pageCount()) {
                pageInChapter[0] = position;
                return page;
            }
            position -= page.pageCount();
        }
        return null;
    }
}
