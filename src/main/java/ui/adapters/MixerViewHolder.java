/*
 * Mixer row holder that finds its seek bar, icon and label, wires the click and seek listeners,
 * and on bind shows a sound's name, image and volume from the adapter's service. The seek bar is
 * inverted, so progress 10 means silent. level remembers the last non-zero volume for the play
 * toggle to restore.
 */
package ui.adapters;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.ixtara.reader.R;

public final class MixerViewHolder extends RecyclerView.ViewHolder {
	public final SeekBar seekBar;
    public final ImageView icon;
    public final TextView label;
	
	public final MixerAdapter adapter;
	public String soundKey;
	/**
	 * Default restore level when the sound has never been set louder than 0.
	 */
	public int level = 3;
	
	public MixerViewHolder(MixerAdapter adapter, View itemView) {
		super(itemView);
		this.adapter = adapter;
		
		seekBar = itemView.findViewById(R.id.seekbar);
		icon = itemView.findViewById(R.id.image);
		label = itemView.findViewById(R.id.label);

		icon.setOnClickListener(new PlayToggleListener(this));
		seekBar.setOnSeekBarChangeListener(new VolumeSeekListener(this));
	}
	
	public void bind(String soundKey) {
		this.soundKey = soundKey;

		// init based on service
		if (adapter.service == null) {
			label.setTextColor(0xFFAAAAAA);
			icon.setColorFilter(0xFFAAAAAA);
			seekBar.setProgress(10);
		} else {
			int savedProgress = adapter.service.getVolume(soundKey);
			
			// A saved 0 keeps level at 3, greys the row and puts the bar at 10; a saved 7 sets
			// level 7, whitens the row and puts the bar at 10 - 7 = 3.
			if (savedProgress==0) {
				level = 3;
			} else {
				level = savedProgress;
			}

			int imageSize = (int) adapter.activity.getResources().getDimension(
					R.dimen.mixer_image_size);
			icon.setImageBitmap(adapter.service.getImage(soundKey, imageSize,
					imageSize));
			if (savedProgress == 0) {
				label.setTextColor(0xFFAAAAAA);
				icon.setColorFilter(0xFFAAAAAA);
			} else {
				label.setTextColor(Color.WHITE);
				icon.setColorFilter(Color.WHITE);
			}
			seekBar.setProgress(10 - savedProgress);
			label.setText(adapter.service.getName(soundKey));
		}
	}


}
