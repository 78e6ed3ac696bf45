package fragments;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.ReaderColors;

import reader.UiUtils;

/**
 * The text reader for a standalone book: ReaderActivity hands it nothing, so it takes the book
 * from the activity's intent, in the reader's default style.
 */
public final class StandaloneFragment extends SoundMixerFragment {
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Intent intent = requireActivity().getIntent();
        bookId = intent.getIntExtra("bookId", 0);
        bookPath = UiUtils.getBookFilePath(context, bookId);
        fileId = intent.getIntExtra("fileId", 0);
        title = intent.getStringExtra("title");
        position = intent.getIntExtra("position", 0);
        textSize = 12;
        readerColors = ReaderColors.LIGHT;
        lineSpacing = 1;
        font = Font.DEFAULT;
    }
}
