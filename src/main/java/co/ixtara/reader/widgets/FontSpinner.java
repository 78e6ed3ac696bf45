/*
 * Subclass of AppCompatSpinner that logs clicks and touches and reports a custom visible display
 * frame. Everything else is inherited.
 */
package co.ixtara.reader.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

public class FontSpinner extends AppCompatSpinner {
    public FontSpinner(@NonNull Context context) {
        super(context);
    }

    public FontSpinner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FontSpinner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final boolean performClick() {
        Log.i("FontSpinner", "performClick");
        return super.performClick();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Log.i("FontSpinner", "performClick");
        // Runs the inherited click handling on every touch event of any action, before the normal
        // touch handling, and logs it under the same text as performClick.
        super.performClick();
        return super.onTouchEvent(event);
    }

    // Reports the whole display area, with its top edge fixed at 500 px
    @Override
    public final void getWindowVisibleDisplayFrame(Rect outRect) {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Sizes outRect from the default display, not from the window this view belongs to. Only
        // the top is overwritten afterwards, so left, right and bottom stay as getRectSize set
        // them.
        display.getRectSize(outRect);
        outRect.set(outRect.left, 500, outRect.right, outRect.bottom);
    }

}
