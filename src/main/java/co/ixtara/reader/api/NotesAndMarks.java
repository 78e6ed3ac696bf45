/*
 * A note, bookmark or highlight row held as a Serializable value, so a list of them can travel as
 * an Intent extra. Every field but id can be changed after construction.
 */
package co.ixtara.reader.api;

import java.io.Serializable;

/**
 * A note (type 0), bookmark (type 1) or highlight (type 2) between two book offsets; type 3 is a
 * text-only row. The colour codes are 0 blue, 1 orange, 2 yellow and 3 green.
 */
public class NotesAndMarks implements Serializable {
    private int fromOffset;
    private int toOffset;
    /**
     * type and color are stored exactly as given; nothing here checks them against the listed
     * codes.
     */
    private int type;
    private String displayText;
    private int color;
    /**
     * Set once in the constructor; none of the setters touch it.
     */
    private final int id;

    public NotesAndMarks(int fromOffset, int toOffset, int type, String displayText, int color, int id) {
        this.fromOffset = fromOffset;
        this.toOffset = toOffset;
        this.type = type;
        this.displayText = displayText;
        this.color = color;
        this.id = id;
    }

    public int getFromOffset() {
        return fromOffset;
    }

    public void setFromOffset(int fromOffset) {
        this.fromOffset = fromOffset;
    }

    public int getToOffset() {
        return toOffset;
    }

    public void setToOffset(int toOffset) {
        this.toOffset = toOffset;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
