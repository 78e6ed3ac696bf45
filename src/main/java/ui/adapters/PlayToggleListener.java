/*
 * Click handler for a mixer row's icon that switches the sound between silent and the row's
 * remembered level, keeping the seek bar and colours in step. Without a service it only resets the
 * row to its silent, greyed look.
 */
package ui.adapters;

import android.graphics.Color;
import android.view.View;

public final class PlayToggleListener implements View.OnClickListener {

	public final MixerViewHolder holder;

    public PlayToggleListener(MixerViewHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		if (holder.adapter.service == null) {
			holder.seekBar.setProgress(10);
			holder.icon.setColorFilter(0xFFAAAAAA);
			holder.label.setTextColor(0xFFAAAAAA);
			return;
		}
		// Turning on with level 6 sets volume 6 and the bar to 10 - 6 = 4. Turning off sets 0 but
		// keeps level, so the next click restores it.
		if (holder.adapter.service.getVolume(holder.soundKey) == 0) {
			// toggle on
			holder.adapter.service.setVolume(holder.level, holder.soundKey);
			holder.icon.setColorFilter(Color.WHITE);
			holder.label.setTextColor(Color.WHITE);
			holder.seekBar.setProgress(10 - holder.level);
		} else {
			// toggle off
			holder.adapter.service.setVolume(0, holder.soundKey);
			holder.icon.setColorFilter(0xFFAAAAAA);
			holder.label.setTextColor(0xFFAAAAAA);
			holder.seekBar.setProgress(10);
		}
	}
}
