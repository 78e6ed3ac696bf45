/*
 * Hides a toolbar view automatically after a delay. Each show makes the toolbar visible and posts
 * hideRunnable to the main looper after HIDE_DELAY_MILLIS, first removing any pending hide so the
 * delay starts over. When the toolbar is visible, toggle hides it at once.
 */
package ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import fragments.BaseReaderFragment;

/**
 * Shows the reader's toolbar and hides it again after a delay, starting with the shown toolbar
 * of a new reader.
 */
public final class ToolbarController {
    public static final long HIDE_DELAY_MILLIS = 3000;

    public final Context context;
    public final View toolbarContainer;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable hideRunnable;
    public BaseReaderFragment fragment;

    public ToolbarController(Context context, View toolbarContainer) {
        this.context = context;
        this.toolbarContainer = toolbarContainer;
        this.hideRunnable = () -> toolbarContainer.setVisibility(View.GONE);
        // The first hide is posted here, so a new toolbar disappears after the delay even if show
        // is never called.
        handler.postDelayed(hideRunnable, HIDE_DELAY_MILLIS);
    }

    public void show() {
        toolbarContainer.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, HIDE_DELAY_MILLIS);
    }

    public void toggle() {
        if (toolbarContainer.getVisibility() == View.VISIBLE) {
            // The pending hide is removed before running it directly, so no second hide fires
            // later.
            handler.removeCallbacks(hideRunnable);
            hideRunnable.run();
        } else {
            show();
        }
    }
}
