/*
 * Pager adapter for the notes screen that builds its tab fragments once, in the constructor, from
 * the book's type. PDF books get only a notes tab. Other books get notes plus a table of contents.
 * getItem, getCount and getPageTitle index the matching fixed arrays, so titles and fragments must
 * stay the same length.
 */
package ui.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import book.BookInfoReader;
import co.ixtara.reader.R;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.IxtaraFileInfo;

import java.io.Serializable;
import java.util.List;

import ui.fragments.NotesFragment;
import ui.fragments.TocFragment;

public final class NotesTabsAdapter extends FragmentPagerAdapter {

    public final CharSequence[] titles;
    public final Fragment[] fragments;

    public NotesTabsAdapter(FragmentManager fragmentManager, TabsActivity activity, String path, boolean needsConversion, List<NotesAndMarks> notesAndMarks) {
        super(fragmentManager);

        IxtaraFileInfo details = BookInfoReader.getInfo(path);

        // The path must resolve to book info, since a null result would throw when its type is
        // read.
        if (details.type.equals("pdf")) {
            String notesTitle = activity.getResources().getString(R.string.notes_and_marks);
            titles = new String[]{notesTitle};

            NotesFragment notesFragment = new NotesFragment();
            // This notes fragment gets its path through a field rather than arguments, and
            // receives no notes list.
            notesFragment.path = path;

            fragments = new Fragment[]{notesFragment};
        } else {
            String notesTitle = activity.getResources().getString(R.string.notes_and_marks);
            String contentsTitle = activity.getResources().getString(R.string.table_of_content);
            titles = new String[]{notesTitle, contentsTitle};

            Bundle args = new Bundle();
            args.putString("path", path);
            // The cast throws unless the list passed in is actually Serializable.
            args.putSerializable("notes", (Serializable) notesAndMarks);

            NotesFragment notesFragment = new NotesFragment();
            notesFragment.setArguments(args);

            TocFragment tocFragment = new TocFragment();
            tocFragment.path = path;
            // The contents tab shows page numbers only when the book needs conversion.
            tocFragment.showPageNumbers = needsConversion;
            fragments = new Fragment[]{notesFragment, tocFragment};
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
