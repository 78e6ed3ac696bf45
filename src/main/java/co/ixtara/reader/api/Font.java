package co.ixtara.reader.api;

import android.graphics.Typeface;

/**
 * Reader fonts; a style's font is an ordinal of this enum. FontManager loads each typeface from
 * its asset path, and a font without one uses the system default.
 */
public enum Font {
    DEFAULT("default", null, new float[]{1.0f, 1.2f, 1.5f});

    private final String name;
    private final String assetPath;
    private final float[] lineSpaceMultiplier;
    private Typeface typeface = Typeface.DEFAULT;

    Font(String name, String assetPath, float[] lineSpaceMultiplier) {
        this.name = name;
        this.assetPath = assetPath;
        this.lineSpaceMultiplier = lineSpaceMultiplier;
    }

    public String getName() {
        return name;
    }

    public String getAssetPath() {
        return assetPath;
    }

    public float[] getLineSpaceMultiplier() {
        return lineSpaceMultiplier;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }
}
