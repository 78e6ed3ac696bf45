/*
 * Holds five display settings as ints, fixed at construction; being Serializable lets
 * ReaderBuilder pass it to ReaderActivity as the "style" intent extra.
 */
package co.ixtara.reader.api;

import java.io.Serializable;

public class ReaderStyle implements Serializable {

    private final int textSize;
    private final int readerColor;
    private final int isJustified;
    private final int lineSpacing;
    private final int font;


    public ReaderStyle(int textSize, int readerColor, int isJustified, int lineSpacing, int font) {
        this.textSize = textSize;
        this.readerColor = readerColor;
        this.isJustified = isJustified;
        this.lineSpacing = lineSpacing;
        this.font = font;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getReaderColor() {
        return readerColor;
    }

    /**
     * Returns an int, not a boolean; its values are not interpreted in this class.
     */
    public int isJustified() {
        return isJustified;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public int getFont() {
        return font;
    }
}
