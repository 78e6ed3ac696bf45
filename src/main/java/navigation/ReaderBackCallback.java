/*
 * Handles the back press by finishing the given activity instead of using the default back
 * navigation.
 */
package navigation;

import android.app.Activity;

import androidx.activity.OnBackPressedCallback;

/**
 * Back closes the reader.
 */
public final class ReaderBackCallback extends OnBackPressedCallback {
    private final Activity activity;

    public ReaderBackCallback(Activity activity) {
        // Passing true enables the callback at once, so it takes back presses as soon as it is
        // registered.
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.finish();
    }
}
