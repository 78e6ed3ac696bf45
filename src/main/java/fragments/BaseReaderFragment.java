package fragments;

import androidx.fragment.app.Fragment;

/**
 * The common type of the reader screens that ReaderActivity hosts.
 */
public abstract class BaseReaderFragment extends Fragment {
    /**
     * Shows the screen's book anew; ReaderActivity may call it before the views exist.
     */
    public abstract void refresh();
}
