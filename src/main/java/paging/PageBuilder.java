package paging;

import android.graphics.text.LineBreaker;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays a chapter's text out at the style's width and cuts it into pages of the style's height.
 */
public final class PageBuilder {
    private PageBuilder() {
    }

    /**
     * Returns null for a chapter without text. pageOffset is the page the reader opens on; it
     * does not change the layout.
     */
    public static Page build(SpannableStringBuilder text, int chapterNo, int startPage, int pageOffset, SpanStyle style) {
        if (text == null) {
            return null;
        }
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(style.textSize);
        paint.setTypeface(style.typeface);
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, style.width))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setJustificationMode(style.justified ? LineBreaker.JUSTIFICATION_MODE_INTER_WORD : LineBreaker.JUSTIFICATION_MODE_NONE)
                .setLineSpacing(0, style.lineSpacing)
                .setIncludePad(false)
                .build();
        List<Integer> breaks = new ArrayList<>();
        breaks.add(0);
        int pageTop = 0;
        for (int line = 0; line < layout.getLineCount(); line++) {
            // The empty line after the text's closing newline starts no page of its own.
            if (layout.getLineBottom(line) - pageTop > style.height && layout.getLineStart(line) > breaks.get(breaks.size() - 1)
                    && layout.getLineStart(line) < text.length()) {
                breaks.add(layout.getLineStart(line));
                pageTop = layout.getLineTop(line);
            }
        }
        int[] starts = new int[breaks.size()];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = breaks.get(i);
        }
        return new Page(text, chapterNo, startPage, starts);
    }
}
