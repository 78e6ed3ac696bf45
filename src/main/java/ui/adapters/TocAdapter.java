package ui.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import book.BookInfoReader;
import co.ixtara.reader.R;
import co.ixtara.reader.api.IxtaraFileInfo;
import book.Chapter;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Table of contents rows whose location column shows the start page, or the chapter duration for
 * mp3 files. The file info must not be null.
 */
public final class TocAdapter extends BaseAdapter {
    public final FragmentActivity activity;
    public final Chapter[] chapters;
    public final IxtaraFileInfo fileInfo;
    public final int[] pageStarts;

    public TocAdapter(FragmentActivity activity,
                      Chapter[] chapters, IxtaraFileInfo info, String path) {
        this.activity = activity;
        this.chapters = chapters;
        this.fileInfo = info;
        BookInfoReader.getChapters(path);
        this.pageStarts = new int[chapters.length];
        int count = 1;
        for (int i = 0; i < this.chapters.length; i++) {
            this.pageStarts[i] = count;
            count += this.chapters[i].pageCount;
        }

    }

    @Override
    public int getCount() {
        return chapters.length;
    }

    /**
     * Positions past the end fall back to the first chapter; a negative position or an empty array
     * still throws.
     */
    @Override
    public Chapter getItem(int position) {
        if (position < chapters.length)
            return chapters[position];
        else
            return chapters[0];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid
        // unneccessary calls
        // to findViewById() on each row.

        TocRowHolder holder;
        // When convertView is not null, we can reuse it directly, there is no
        // need
        // to re-inflate it. We only inflate a new View when the convertView
        // supplied
        // by ListView is null.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflates a new row from XML
            convertView = inflater.inflate(R.layout.table_of_content_row_list,
                    parent, false);
            holder = new TocRowHolder();
            holder.title = convertView
                    .findViewById(R.id.table_of_content_chapter_title);
            holder.location = convertView
                    .findViewById(R.id.table_of_content_chapter_location);
            // Alignment is set only when a row is inflated: English books get left titles and
            // right locations, and other languages keep the layout's gravity. The location's
            // parent must be a FrameLayout for the cast.
            if (fileInfo.language.equals("en")) {
                holder.title.setGravity(Gravity.CENTER_VERTICAL
                        | Gravity.LEFT);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.location
                        .getLayoutParams();
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                holder.location.setLayoutParams(params);
            }

            // We associate the ViewHolder with the View.
            // The ViewHolder reduces the number of expensive calls to
            // findViewById()
            // method.
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView.
            holder = (TocRowHolder) convertView.getTag();
        }
        // Set the data for the row.
        final Chapter chapter = getItem(position);

        boolean isMp3 = fileInfo.type.equals("mp3");

        if (isMp3) {
            // put chapter duration instead of page number
            int duration = chapter.duration;
            // Duration seconds are split into hours, minutes and seconds, with hours shown only
            // when non-zero: 3725 gives 01:02:05 and 125 gives 02:05. A zero duration shows an
            // empty location.
            int hours = duration / 3600;
            duration = duration % 3600;
            int minutes = duration / 60;
            int seconds = duration % 60;
            String formattedDuration = hours > 0 ?
                    String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds) :
                    String.format(Locale.US, "%02d:%02d", minutes, seconds);
            holder.location.setText(formattedDuration.equals("00:00") ? "" : formattedDuration);
        } else {
            // Sets the page number where the chapter started
            holder.location
                    .setText(MessageFormat.format("{0}", pageStarts[position]));
        }

        // Line breaks in titles are shown as " - ".
        String title = chapter.title.replace("\n", " - ");

        // An empty title borrows the previous chapter's title, or the next one's on the first row;
        // a single chapter keeps its own empty title.
        if (position > 0 && title.isEmpty()) {
            holder.title
                    .setText(chapters[position - 1 < chapters.length ? position - 1
                            : 0].title.replace("\n", " - "));
        } else if (position == 0 && title.isEmpty()) {
            holder.title
                    .setText(chapters[position + 1 < chapters.length ? position + 1
                            : 0].title.replace("\n", " - "));
        } else {
            holder.title
                    .setText(title);
        }

        return convertView;
    }
}
