/*
 * Starts a MediaPlayer as soon as that player reports that it is prepared.
 */
package audio;

import android.media.MediaPlayer;

public final class PlaybackStartListener implements MediaPlayer.OnPreparedListener
{
	@Override
	public final void onPrepared(MediaPlayer mediaPlayer)
	{
		mediaPlayer.start();
	}
}
