/*
 * Lets the user pick the audio skip interval from five fixed choices: 10, 15, 30, 60 or 90
 * seconds. When the view is built, the current value is read from Settings to preselect a radio.
 * onConfirm writes the chosen value back to both the Settings object and its preferences before
 * closing.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import co.ixtara.reader.R;

import reader.Settings;

public class SkipTimeDialog extends DialogFragment {

    /**
     * Milliseconds, as held in Settings.audioSkipTime.
     */
    public int skipTimeMillis;
    public RadioButton sec10Radio;
    public RadioButton sec15Radio;
    public RadioButton sec30Radio;
    public RadioButton sec60Radio;
    public RadioButton sec90Radio;

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.fragment_skip_time_dialog, container, false);

        skipTimeMillis = Settings.getInstance(getContext()).audioSkipTime;
        sec10Radio = view.findViewById(R.id.sec_10);
        sec15Radio = view.findViewById(R.id.sec_15);
        sec30Radio = view.findViewById(R.id.sec_30);
        sec60Radio = view.findViewById(R.id.sec_60);
        sec90Radio = view.findViewById(R.id.sec_90);

        // A stored value matching none of the five cases leaves every radio unchecked.
        switch (skipTimeMillis) {
            case 10000:
                sec10Radio.setChecked(true);
                break;
            case 15000:
                sec15Radio.setChecked(true);
                break;
            case 30000:
                sec30Radio.setChecked(true);
                break;
            case 60000:
                sec60Radio.setChecked(true);
                break;
            case 90000:
                sec90Radio.setChecked(true);
                break;
        }

        View confirm = view.findViewById(R.id.confirm);
        confirm.setOnClickListener(this::onConfirm);

        return view;
    }

    public final void onConfirm(View view) {
        Settings settings = Settings.getInstance(getContext());
        // Defaults to 10000, so confirming with no radio checked still saves 10 seconds. For
        // example, a stored 20000 shows no selection, and confirming saves 10000.
        int skipTime = 10000;
        if (sec10Radio.isChecked()) {
            skipTime = 10000;
        } else if (sec15Radio.isChecked()) {
            skipTime = 15000;
        } else if (sec30Radio.isChecked()) {
            skipTime = 30000;
        } else if (sec60Radio.isChecked()) {
            skipTime = 60000;
        } else if (sec90Radio.isChecked()) {
            skipTime = 90000;
        }
        // The in-memory field is updated as well as the stored preference, so readers of this
        // Settings instance see the new value at once; commit writes synchronously.
        settings.audioSkipTime = skipTime;
        settings.prefs.edit().putInt("audioSkipTime", skipTime).commit();
        dismiss();
    }
}
