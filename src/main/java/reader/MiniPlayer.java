/*
 * Connects a mini player view to an AudioPlayerService and reports user actions to a
 * PlayerCallback. Callers set view, context, title, coverPath and listener before calling bind.
 * bind finds the child views, loads a blurred cover, sets the height and attaches the click
 * handlers. The play, skip and close buttons act on the service only when one is attached.
 */
package reader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.ixtara.reader.R;
import co.ixtara.reader.service.AudioPlayerService;

import com.squareup.picasso.Picasso;

import java.io.File;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public final class MiniPlayer
{
	public static MiniPlayer instance;

	public AudioPlayerService playerService;
	public Context context;
	public ImageView playButton;
	public PlayerCallback listener;
	public String title;
	public String coverPath;
	public ImageView cover;
	public TextView forwardTimeText;
	public TextView backwardTimeText;
	public View view;
	public int height;
	/**
	 * Skip step in milliseconds, shared by both skip buttons; MiniPlayerUi shows its first two
	 * digits as the button labels.
	 */
	public int skipMillis = 10000;

	/**
	 * A margin of -1 means a default height of 56 density-independent pixels, rounded to the
	 * nearest pixel: density 2.0 gives (int)(112.0 + 0.5) = 112. Any other value is used as the
	 * height in pixels.
	 */
	public final void bind(int margin)
	{
		this.playButton = view.findViewById(R.id.play_button);
		TextView titleText = view.findViewById(R.id.title);
		this.cover = view.findViewById(R.id.cover);
		this.forwardTimeText = this.view.findViewById(R.id.fwd_time_text);
		this.backwardTimeText = this.view.findViewById(R.id.bwd_time_text);
		titleText.setText(this.title);

		if (this.context != null)
		{
			// A path that does not start with "http" is treated as a local file and loads only if
			// the file exists; any other path loads as a URL. Both kinds are blurred with radius
			// 25.
			if (!coverPath.startsWith("http"))
			{
				File file = new File(coverPath);
				if (file.exists())
				{
					Picasso.get().load(file).transform(new BlurTransformation(this.context, 25)).into(this.cover);
				}
			}
			else
			{
				Picasso.get().load(coverPath).transform(new BlurTransformation(this.context, 25)).into(this.cover);
			}
		}

		if (margin == -1)
		{
			this.height = (int) ((this.context.getResources().getDisplayMetrics().density * 56.0f) + 0.5f);
		}
		else
		{
			this.height = margin;
		}

		this.playButton.setOnClickListener(this::onPlayClick);
		this.view.findViewById(R.id.bwd_seconds_button).setOnClickListener(this::onBackwardClick);
		this.view.findViewById(R.id.fwd_seconds_button).setOnClickListener(this::onForwardClick);
		this.view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
		this.view.setOnClickListener(view -> this.listener.onClick());
	}

	public final void onPlayClick(View view)
	{
		if (this.playerService != null)
		{
			this.playerService.togglePlayback();
		}
	}

	public final void onForwardClick(View view)
	{
		if (this.playerService != null)
		{
			this.playerService.skipForward(this.skipMillis);
		}
	}

	public final void onBackwardClick(View view)
	{
		if (this.playerService != null)
		{
			this.playerService.skipBackward(this.skipMillis);
		}
	}

	public final void onCloseClick(View view)
	{
		if (this.playerService != null)
		{
			this.playerService.stopPlayback();
		}
		if (this.view.getParent() != null)
		{
			((ViewGroup) this.view.getParent()).removeView(this.view);
		}
		// The position is read after stopPlayback; 0 is reported when no service is attached.
		this.listener.onClose(this.playerService != null ? this.playerService.getCurrentPosition() : 0);
	}
}
