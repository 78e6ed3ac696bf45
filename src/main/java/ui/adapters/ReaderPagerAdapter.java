package ui.adapters;

import android.util.SparseArray;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.ReaderColors;
import ui.fragments.SoundMixerFragment;

/**
 * Abstract base that only holds shared reader display state, starting at the default font, text
 * size 14, one column, visible, and light colours.
 */
public abstract class ReaderPagerAdapter extends FragmentStateAdapter {
    public final SparseArray fragments = new SparseArray();
    public TextView title;
    public Font font = Font.DEFAULT;
    public int textSize = 14;
    public int columnCount = 1;
    public boolean visible = true;

    public boolean ready;
    public SoundMixerFragment mixerFragment;
    public ReaderColors colors = ReaderColors.LIGHT;

    public ReaderPagerAdapter(FragmentActivity activity) {
        super(activity);
    }
}
