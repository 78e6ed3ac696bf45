package co.ixtara.reader.api;

/**
 * Text and page colours of the reader; a style's readerColor is an ordinal of this enum.
 */
public enum ReaderColors {
    LIGHT(0xFF212121, 0xFFFFFFFF),
    SEPIA(0xFF5B4636, 0xFFF4ECD8),
    DARK(0xFFE0E0E0, 0xFF121212);

    private final int foregroundColor;
    private final int backgroundColor;

    ReaderColors(int foregroundColor, int backgroundColor) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
