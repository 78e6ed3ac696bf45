/*
 * Lists the chapters read from the book at path in a ListView. A tap on a chapter asks the hosting
 * TabsActivity to open the book at that chapter's offset and also passes the row position.
 */
package ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import book.BookInfoReader;
import book.Chapter;

import co.ixtara.reader.R;
import co.ixtara.reader.TabsActivity;

import ui.adapters.TocAdapter;

/**
 * The contents tab: each chapter with its start page, or its duration for an audio book.
 */
public final class TocFragment extends Fragment {
    public String path;
    public boolean showPageNumbers;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        Chapter[] chapters = BookInfoReader.readChapters(path);
        // A missing chapter list becomes an empty array, so the adapter always gets a non-null
        // array; the file info is passed as read.
        TocAdapter adapter = new TocAdapter(requireActivity(), chapters == null ? new Chapter[0] : chapters,
                BookInfoReader.getInfo(path), path);
        ListView list = view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) ->
                ((TabsActivity) requireActivity()).openAt(adapter.getItem(position).offset, position));
        return view;
    }
}
