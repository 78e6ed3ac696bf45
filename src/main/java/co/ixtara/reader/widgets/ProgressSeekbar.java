/*
 * SeekBar that draws a bitmap at each marked step on top of the normal bar. Callers set step
 * indices through setMarkers and the image through setMarkerResource. Each setter invalidates, so
 * the next onDraw places the markers.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.ArrayList;

public class ProgressSeekbar extends AppCompatSeekBar {

    /**
     * Raw list: onDraw casts each element to int, so entries must be Integer step values.
     */
    private ArrayList markers = new ArrayList();
    private Bitmap markerBitmap = null;

    public ProgressSeekbar(Context context) {
        super(context);
    }
    public ProgressSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setMarkers(ArrayList markers) {
        this.markers = markers;
        this.invalidate();
    }

    public final void setMarkerResource(int resId) {
        markerBitmap = BitmapFactory.decodeResource(getResources(), resId);
        this.invalidate();
    }

    @Override
    synchronized protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int padding = 16;
        // Pixels per step across the width minus 16 px of padding on each side, using integer
        // division: a width of 332 and a max of 10 give (332 - 32) / 10 = 30.
        int jump = (this.getMeasuredWidth() - padding * 2) / this.getMax();

        if (markers == null || markers.size() == 0 || markerBitmap == null) return;

        for (Object objIndex : markers) {
            int index = (int) objIndex;
            // Index 3 in that example lands at 3 * 30 + 16 = 106 px, the bitmap's left edge; its
            // top sits 15 px above the vertical middle.
            int start = index * jump;
            canvas.drawBitmap(
                    markerBitmap,
                    start + padding,
                    this.getHeight() / 2 - 15,
                    null);
        }
    }
}
