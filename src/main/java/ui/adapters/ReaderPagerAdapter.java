package ui.adapters;

import android.util.SparseArray;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.ReaderColors;
import fragments.SoundMixerFragment;

import reading.NotesStore;

/**
 * Gives the text reader's pages to its ViewPager2 and holds the shared reader display state,
 * starting at the default font, text size 14, one column, visible, and light colours.
 */
public class ReaderPagerAdapter extends FragmentStateAdapter {
    public final SparseArray fragments = new SparseArray();
    public TextView title;
    public Font font = Font.DEFAULT;
    public int textSize = 14;
    public int columnCount = 1;
    public boolean visible = true;

    public boolean ready;
    public SoundMixerFragment mixerFragment;
    public ReaderColors colors = ReaderColors.LIGHT;
    public TextView sampleText;
    /**
     * Raised each time the pages are laid out anew, so the pager makes new page fragments.
     */
    public int generation;

    public ReaderPagerAdapter(FragmentActivity activity) {
        super(activity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        NotesStore page = new NotesStore();
        page.mixer = mixerFragment;
        page.fontPanel = mixerFragment;
        page.position = position;
        fragments.put(position, page);
        return page;
    }

    @Override
    public int getItemCount() {
        return ready ? mixerFragment.snapshot.pages.count : 0;
    }

    @Override
    public long getItemId(int position) {
        return ((long) generation << 32) | position;
    }

    @Override
    public boolean containsItem(long itemId) {
        return (itemId >>> 32) == generation && (int) itemId < getItemCount();
    }

    /**
     * Shows the page at index in the current text size until the pages are laid out anew.
     */
    public void refresh(int index) {
        NotesStore page = (NotesStore) fragments.get(index);
        if (page != null && page.textView != null) {
            page.textSize = textSize;
            page.textView.setTextSize(textSize);
        }
    }
}
