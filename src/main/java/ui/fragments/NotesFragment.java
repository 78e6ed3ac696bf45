/*
 * Lists a book's notes and marks in a ListView, and a tap on a row asks the hosting TabsActivity
 * to open the book at that note's start offset. The notes and the book path come from the fragment
 * arguments; without arguments the notes come from the activity intent. A missing list becomes an
 * empty one, so the adapter always gets a list.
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

import co.ixtara.reader.R;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.api.NotesAndMarks;

import java.util.ArrayList;
import java.util.List;

import ui.adapters.NotesAndMarksAdapter;

/**
 * The notes tab. Its notes come in the arguments; a PDF's come with the screen's intent.
 */
public final class NotesFragment extends Fragment {
    public String path;

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        Bundle args = getArguments();
        List<NotesAndMarks> notes;
        if (args != null) {
            path = args.getString("path");
            notes = (List<NotesAndMarks>) args.getSerializable("notes");
        } else {
            // On this branch path is not assigned, so the info lookup and the adapter get whatever
            // the field already holds.
            notes = (List<NotesAndMarks>) requireActivity().getIntent().getSerializableExtra("notes");
        }
        if (notes == null) {
            notes = new ArrayList<>();
        }
        IxtaraFileInfo info = BookInfoReader.getInfo(path);
        // When no file info is found, the adapter gets a length of 0.
        NotesAndMarksAdapter adapter = new NotesAndMarksAdapter(requireActivity(), notes, info == null ? 0 : info.length, path);
        ListView list = view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) ->
                ((TabsActivity) requireActivity()).openAt(adapter.getItem(position).getFromOffset(), -1));
        return view;
    }
}
