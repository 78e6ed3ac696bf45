/*
 * Applies the mixer's volume bar only when the user lets go of it, replaying the mode of the
 * checked radio and switching the sounds on, or off at the bar's maximum. It reads MixerDialog's
 * public fields, so it works only after onActivityCreated has set them.
 */
package app.dialogs;

import android.widget.SeekBar;

public final class SoundSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final MixerDialog mixer;

    public SoundSeekBarListener(MixerDialog mixer) {
        this.mixer = mixer;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // There's nothing I need to do here
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // There's nothing I need to do here
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        if (mixer.focusRadio.isChecked() && mixer.adapter.service != null) {
            mixer.adapter.service.playFocus();
            mixer.adapter.scheduleRefresh();
        }
        if (mixer.relaxRadio.isChecked() && mixer.adapter.service != null) {
            mixer.adapter.service.playRelax();
            mixer.adapter.scheduleRefresh();
        }
        // If the switch was off, this fires onSoundsCheckedChanged, which plays the checked mode
        // once more.
        mixer.soundsSwitch.setChecked(true);
        // At the maximum position the sounds are switched off
        if (seekBar.getProgress() == mixer.volumeSeekBar.getMax()) {
            // With a max of 5, releasing at 5 turns the switch off, and its listener already stops
            // playback before stop is called again here.
            mixer.soundsSwitch.setChecked(false);
            mixer.adapter.service.stop();
            mixer.adapter.scheduleRefresh();
        }
    }
}
