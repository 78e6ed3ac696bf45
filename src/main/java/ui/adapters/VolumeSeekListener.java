/*
 * Seek bar listener that applies a mixer row's volume only when the user releases the bar. It
 * converts the inverted bar position into a volume, sends it to the service and recolours the row.
 * A non-zero volume also becomes the level the play toggle restores.
 */
package ui.adapters;

import android.graphics.Color;
import android.widget.SeekBar;

public final class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

	public final MixerViewHolder holder;

    public VolumeSeekListener(MixerViewHolder holder) {
		this.holder = holder;
	}

	/**
	 * Changes during a drag are ignored; the volume is applied on release.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (holder.adapter.service == null) {
			holder.seekBar.setProgress(10);
			holder.icon.setColorFilter(0xFFAAAAAA);
			holder.label.setTextColor(0xFFAAAAAA);
			return;
		}
		
		// the seek bar is inverted: 10 means silent
		int progress = 10 - seekBar.getProgress();
		// Releasing at bar position 7, for example, sets volume 10 - 7 = 3.
		holder.adapter.service.setVolume(progress, holder.soundKey);
		if (progress == 0) {
			holder.icon.setColorFilter(0xFFAAAAAA);
			holder.label.setTextColor(0xFFAAAAAA);
		} else {
			// Only non-zero volumes are stored, so a later toggle-on restores the last audible
			// level.
			holder.level = progress;
			holder.icon.setColorFilter(Color.WHITE);
			holder.label.setTextColor(Color.WHITE);
		}
	}

}
