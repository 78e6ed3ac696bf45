/*
 * ListView adapter that shows a book's notes, bookmarks and highlights, one row per NotesAndMarks
 * entry. The constructor reads the book's info and chapter offsets once by path. getView uses them
 * to label each entry with a page, or with a percentage of the total length. The entry type picks
 * the header, icon and colour swatch, while type 3 rows hide all but their text. getItemViewType
 * returns that type, so the list recycles rows only between entries of the same type.
 */
package ui.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import book.BookInfoReader;
import co.ixtara.reader.R;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.IxtaraFileInfo;
import contracts.NotesMarksSource;

import java.text.MessageFormat;
import java.util.List;

public final class NotesAndMarksAdapter extends BaseAdapter implements NotesMarksSource {

    public final FragmentActivity activity;

    /**
     * Held as given, not copied, so the rows follow changes to this list after the list is
     * redrawn.
     */
    public final List<NotesAndMarks> marks;
    /**
     * Denominator for the percentage location.
     */
    public final int totalLength;
    /**
     * Searched per row for the first offset at or past a mark's start; getView also handles null.
     */
    public final int[] chapterOffsets;
    public final IxtaraFileInfo fileInfo;

    public NotesAndMarksAdapter(FragmentActivity activity, List<NotesAndMarks> bookmarks, int length, String path) {
        this.activity = activity;
        marks = bookmarks;
        totalLength = length;
        fileInfo = BookInfoReader.getInfo(path);
        chapterOffsets = BookInfoReader.getChapters(path);
    }

    @Override
    public int getCount() {
        return marks.size();
    }

    @Override
    public NotesAndMarks getItem(int position) {
        return marks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View newView;
        NotesRowHolder holder;
        final NotesAndMarks mark = getItem(position);
        // Only a new row inflates and looks up its children; a recycled row returns its holder
        // through the tag.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            newView = inflater.inflate(R.layout.notes_and_marks_row_list, parent, false);
            holder = new NotesRowHolder();
            holder.header = newView.findViewById(R.id.notes_bookmarks_header_text);
            holder.detail = newView.findViewById(R.id.notes_bookmarks_detail_text);
            holder.location = newView.findViewById(R.id.notes_bookmarks_location);
            holder.icon = newView.findViewById(R.id.notes_bookmarks_icon);
            holder.colorIcon = newView.findViewById(R.id.notes_bookmarks_color_icon);
            newView.setTag(holder);
        } else {
            holder = (NotesRowHolder) convertView.getTag();
            newView = convertView;
        }

        // type 3 rows show only their text
        if (mark.getType() != 3) {
            // Any non-sample book with info gets a page. A percentage is used only when info is
            // missing, or for a sample with no chapter offsets.
            if (fileInfo != null && !fileInfo.isSample) {
                int start = mark.getFromOffset();
                int page = -1;
                // The page is the 1-based index of the first offset not below the start. With
                // offsets {100, 250, 400} a start of 180 gives page 2. A start past 400 leaves -1,
                // and with no offsets the page shows 0.
                if (chapterOffsets != null)
                    for (int j = 0; j < chapterOffsets.length; j++) {
                        if (start <= chapterOffsets[j]) {
                            page = j + 1;
                            break;
                        }
                    }
                else {
                    page = 0;
                }
                holder.location.setText(activity.getString(R.string.page) + " " + page);
            } else if (fileInfo == null || chapterOffsets == null) {
                // Float division keeps the fraction: offset 450 of length 1800 gives 0.25 × 100 =
                // 25%. With a length of 0 the cast turns NaN into 0 and infinity into
                // Integer.MAX_VALUE.
                int percentage = (int) (((float) mark.getFromOffset() / (float) totalLength) * 100);
                holder.location.setText(MessageFormat.format("{0}  {1}%", activity.getString(R.string.position), percentage));
            }

            // Rows always use the default font, with line spacing from the second entry of its
            // multiplier array.
            Font font = Font.DEFAULT;
            holder.location.setTypeface(font.getTypeface());
            holder.header.setTypeface(font.getTypeface());
            holder.header.setLineSpacing(0, font.getLineSpaceMultiplier()[1]);
            holder.detail.setTypeface(font.getTypeface());
            holder.detail.setLineSpacing(0, font.getLineSpaceMultiplier()[1]);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                holder.detail.setEllipsize(null);
            }
            holder.detail.setText(mark.getDisplayText());

            // Colour codes map 0 blue, 1 orange, 2 yellow, 3 green; any other code leaves the
            // swatch's current image.
            if (mark.getType() == 0) {
                holder.header.setText(activity.getString(R.string.note));
                holder.icon.setImageDrawable(activity.getResources().getDrawable(
                        R.drawable.ab_notes));
                if (mark.getColor() == 3) {
                    holder.colorIcon.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.hightlight_green));
                } else if (mark.getColor() == 1) {
                    holder.colorIcon.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.hightlight_orange));
                } else if (mark.getColor() == 2) {
                    holder.colorIcon.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.hightlight_yellow));
                } else if (mark.getColor() == 0) {
                    holder.colorIcon.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.hightlight_blue));
                }

            } else if (mark.getType() == 1) {
                holder.header.setText(activity.getString(R.string.bookmark));
                holder.icon.setImageDrawable(activity.getResources().getDrawable(
                        R.drawable.ic_saved));
            } else if (mark.getType() == 2) {
                holder.header.setText(activity.getString(R.string.highlight));
                if (mark.getColor() == 3) {
                    holder.icon.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.hightlight_green));
                } else if (mark.getColor() == 1) {
                    holder.icon.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.hightlight_orange));
                } else if (mark.getColor() == 2) {
                    holder.icon.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.hightlight_yellow));
                } else if (mark.getColor() == 0) {
                    holder.icon.setImageDrawable(activity.getResources().getDrawable(
                            R.drawable.hightlight_blue));
                }
            }
        } else {
            // Nothing here restores visibility, so these rows rely on being recycled only into
            // other type 3 rows, which the view type arranges.
            holder.location.setVisibility(View.GONE);
            holder.header.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.colorIcon.setVisibility(View.GONE);

            holder.detail.setText(mark.getDisplayText());
            holder.detail.setTypeface(Font.DEFAULT.getTypeface());
            holder.detail.setTextColor(ContextCompat.getColor(activity, R.color.brand));
            holder.detail.setBackgroundColor(ContextCompat.getColor(activity, R.color.background));
            newView.setBackgroundColor(ContextCompat.getColor(activity, R.color.background));
        }


        return newView;
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions report type 3, which keeps the result inside the four types
        // declared below.
        if (position < 0
                || position >= marks.size())
            return 3;

        return getItem(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed every value getItemViewType returns, because entry types serve directly as
        // view types 0 to 3.
        return 4;
    }
}
