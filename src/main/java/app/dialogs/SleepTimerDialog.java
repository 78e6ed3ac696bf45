/*
 * Bottom sheet with six timer buttons. Each one passes its own option code, 0 through 5, to
 * ReaderFragment.setTimer together with the reader held by the SleepTimerController, then closes
 * the sheet. The timer field must be assigned before any button is clicked.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.ixtara.reader.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import fragments.ReaderFragment;
import viewer.SleepTimerController;

public class SleepTimerDialog extends BottomSheetDialogFragment {

    public SleepTimerController timer;

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rr_audio_sleep_timer, container, false);
        // Codes follow this order: close_timer sends 0, eight_mins 1, fifteen_mins 2, thirty_mins
        // 3, sixty_mins 4 and end_of_chapter 5; setTimer decides what each means.
        view.findViewById(R.id.close_timer).setOnClickListener(this::onCloseTimerClick);
        view.findViewById(R.id.eight_mins).setOnClickListener(this::onEightMinsClick);
        view.findViewById(R.id.fifteen_mins).setOnClickListener(this::onFifteenMinsClick);
        view.findViewById(R.id.thirty_mins).setOnClickListener(this::onThirtyMinsClick);
        view.findViewById(R.id.sixty_mins).setOnClickListener(this::onSixtyMinsClick);
        view.findViewById(R.id.end_of_chapter).setOnClickListener(this::onEndOfChapterClick);
        return view;
    }

    public final void onCloseTimerClick(View v) {
        // Code 0 comes from the close button, set apart from the five option codes 1 to 5 sent by
        // the other buttons.
        ReaderFragment.setTimer(timer.reader, 0);
        dismiss();
    }

    public final void onEightMinsClick(View v) {
        ReaderFragment.setTimer(timer.reader, 1);
        dismiss();
    }

    public final void onFifteenMinsClick(View v) {
        ReaderFragment.setTimer(timer.reader, 2);
        dismiss();
    }

    public final void onThirtyMinsClick(View v) {
        ReaderFragment.setTimer(timer.reader, 3);
        dismiss();
    }

    public final void onSixtyMinsClick(View v) {
        ReaderFragment.setTimer(timer.reader, 4);
        dismiss();
    }

    public final void onEndOfChapterClick(View v) {
        ReaderFragment.setTimer(timer.reader, 5);
        dismiss();
    }
}
