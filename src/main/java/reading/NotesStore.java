package reading;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.dialogs.NoteEditDialog;

import co.ixtara.reader.R;
import co.ixtara.reader.api.NotesAndMarks;

import fragments.SoundMixerFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import paging.Page;

import viewer.NotesManager;

/**
 * One page of the text reader, and the selection and notes state that its touch handler works
 * on. Its notes are the reader's notesAndMarks, kept in files/notes/<bookId>.
 */
public final class NotesStore extends Fragment {
    /**
     * Highlight colours by colour code: 0 blue, 1 orange, 2 yellow, 3 green.
     */
    public static final int[] HIGHLIGHT_COLORS = {0x664FC3F7, 0x66FFB74D, 0x66FFF176, 0x6681C784};

    public SoundMixerFragment mixer;
    public SoundMixerFragment fontPanel;
    public int position;
    public View contentView;
    public EditText textView;
    public int textSize;
    public int startX;
    public int lastY;
    public int selectStart;
    public int selectEnd;
    public int boundStart;
    public int boundEnd;
    public boolean drawingCacheOn;
    public PageOffsets offsets;
    public int offsetBase;
    public NotesAndMarks selectedNote;

    /**
     * Maps a position in the page's text to its offset in the chapter.
     */
    public static final class PageOffsets {
        public final int pageStart;

        public PageOffsets(int pageStart) {
            this.pageStart = pageStart;
        }

        public int toOffset(int position) {
            return pageStart + position;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.reader_page, container, false);
        textView = contentView.findViewById(R.id.page_text);
        if (mixer == null || mixer.snapshot == null) {
            return contentView;
        }
        int[] pageInChapter = new int[1];
        Page page = mixer.snapshot.pages.pageAt(position, pageInChapter);
        int start = page.pageStart(pageInChapter[0]);
        int end = page.pageEnd(pageInChapter[0]);
        offsets = new PageOffsets(start);
        offsetBase = mixer.snapshot.chapters[page.chapterNo - 1].offset;
        SpannableStringBuilder text = new SpannableStringBuilder(page.text, start, end);
        // Notes that reach into this page are shown as highlights over their part of it.
        for (NotesAndMarks note : mixer.notesAndMarks) {
            int from = note.getFromOffset() - offsetBase - start;
            int to = note.getToOffset() - offsetBase - start;
            if (to > 0 && from < text.length()) {
                text.setSpan(new HighlightSpan(HIGHLIGHT_COLORS[Math.floorMod(note.getColor(), HIGHLIGHT_COLORS.length)], note),
                        Math.max(0, from), Math.min(text.length(), to), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textSize = mixer.textSize;
        mixer.applyStyle(textView);
        textView.setShowSoftInputOnFocus(false);
        textView.setKeyListener(null);
        textView.setText(text);
        textView.setOnTouchListener(new ReaderScreen(requireActivity(), this));
        contentView.setBackgroundColor(mixer.readerColors.getBackgroundColor());
        return contentView;
    }

    /**
     * The word under a point of the text view, as {start, end}; null off the text.
     */
    public int[] computeBounds(int x, int y) {
        Layout layout = textView.getLayout();
        if (layout == null) {
            return null;
        }
        int line = layout.getLineForVertical(y - textView.getTotalPaddingTop() + textView.getScrollY());
        int offset = layout.getOffsetForHorizontal(line, x - textView.getTotalPaddingLeft());
        CharSequence text = textView.getText();
        if (offset >= text.length() || Character.isWhitespace(text.charAt(offset))) {
            return null;
        }
        int start = offset;
        int end = offset;
        while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) start--;
        while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) end++;
        return new int[]{start, Math.max(end, start + 1)};
    }

    /**
     * Marks the selection range, as the only selection mark of the page.
     */
    public void updateSelection(NotesAndMarks note) {
        Editable text = textView.getText();
        for (MarkSpan span : text.getSpans(0, text.length(), MarkSpan.class)) {
            text.removeSpan(span);
        }
        text.setSpan(new NoteSpan(note), selectStart, selectEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void redraw() {
        textView.invalidate();
    }

    public String textBetween(int start, int end) {
        return textView.getText().subSequence(start, end).toString();
    }

    /**
     * Takes the highlight the selection became into the reader's notes and saves them, then
     * clears the selection.
     */
    public void finishSelection() {
        Editable text = textView.getText();
        HighlightSpan[] spans = text.getSpans(selectStart, selectEnd, HighlightSpan.class);
        selectedNote = spans.length == 0 ? null : spans[0].note;
        if (selectedNote != null && !mixer.notesAndMarks.contains(selectedNote)) {
            mixer.notesAndMarks.add(selectedNote);
        }
        save();
        selectStart = selectEnd = boundStart = boundEnd = 0;
        drawingCacheOn = true;
    }

    /**
     * After a selection, the menu of the highlight it made; a plain tap shows or hides the
     * toolbar.
     */
    public static void showMenu(NotesStore notes, int x, int y, boolean afterSelection) {
        if (!afterSelection) {
            if (notes.mixer.toolbarController != null) {
                notes.mixer.toolbarController.toggle();
            }
            return;
        }
        NotesAndMarks note = notes.selectedNote;
        if (note == null) {
            return;
        }
        PopupMenu menu = new PopupMenu(notes.requireContext(), notes.textView);
        menu.getMenu().add(R.string.note);
        menu.setOnMenuItemClickListener(item -> {
            new NoteEditDialog(note, new NotesManager(notes)).show(notes.requireActivity().getSupportFragmentManager(), "note");
            return true;
        });
        menu.show();
    }

    /**
     * Where a book's notes are kept.
     */
    public static File notesFile(Context context, int bookId) {
        return new File(context.getFilesDir(), "notes/" + bookId);
    }

    public void save() {
        File file = notesFile(requireContext(), mixer.bookId);
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(mixer.notesAndMarks);
        } catch (Exception e) {
            // the notes stay in memory for this session
        }
    }

    /**
     * The notes saved for a book, or null when none were saved.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<NotesAndMarks> load(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (ArrayList<NotesAndMarks>) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
