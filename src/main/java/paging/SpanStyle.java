package paging;

import android.graphics.Typeface;

/**
 * How a chapter is laid out into pages: text size in pixels, typeface, line spacing multiplier,
 * justification and the page's text area. lineScale scales the line height of images.
 */
public final class SpanStyle {
    public final float textSize;
    public final Typeface typeface;
    public final float lineScale;
    public final float lineSpacing;
    public final boolean justified;
    public final int width;
    public final int height;

    public SpanStyle(float textSize, Typeface typeface, float lineScale, float lineSpacing, boolean justified, int width, int height) {
        this.textSize = textSize;
        this.typeface = typeface;
        this.lineScale = lineScale;
        this.lineSpacing = lineSpacing;
        this.justified = justified;
        this.width = width;
        this.height = height;
    }
}
