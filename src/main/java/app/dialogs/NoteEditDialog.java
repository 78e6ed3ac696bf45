package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;
import co.ixtara.reader.api.NotesAndMarks;

import viewer.NotesManager;

/**
 * Dialog that edits the text of one note and saves it through the notes manager's store.
 */
public final class NoteEditDialog extends DialogFragment {

    public final NotesAndMarks note;
    public final NotesManager noteManager;

    /**
     * Used by the framework when it recreates the dialog; with no note, saving only closes it.
     */
    public NoteEditDialog() {
        this(null, null);
    }

    public NoteEditDialog(NotesAndMarks note, NotesManager noteManager) {
        this.note = note;
        this.noteManager = noteManager;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reader_add_note_dialog, container, false);
        EditText noteString = view.findViewById(R.id.edit_text);
        noteString.requestFocus();
        // Only a type 0 note shows its current text. For any other type the field starts empty.
        if (note != null && note.getType() == 0) {
            noteString.setText(note.getDisplayText());
        }
        View positiveButton = view.findViewById(R.id.positive_button);
        // The field is read when the button is clicked, so whatever was typed after opening is
        // what gets saved.
        positiveButton.setOnClickListener(v -> saveNote(noteString, v));
        View negativeButton = view.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(v -> this.dismiss());
        return view;
    }

    /**
     * Saves the entered text on the note; with empty text the note becomes a plain mark.
     *
     * @param noteString Field holding the note text
     * @param view       Clicked view
     */
    public final void saveNote(EditText noteString, View view) {
        if (noteString.getText() == null) {
            return;
        }

        // With no note there is nothing to update, so the dialog just closes and nothing is saved.
        if (note != null) {
            // Type 0 is a note with text, type 2 a mark without text
            if (!noteString.getText().toString().equals("")) {
                note.setDisplayText(noteString.getText().toString());
                note.setType(0);
            } else {
                note.setType(2);
            }
            // Saved after the type change, so the stored note has its new type and text.
            noteManager.store.save();
            dismiss();
        } else {
            dismiss();
        }
    }

}
