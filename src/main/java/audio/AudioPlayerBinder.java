/*
 * Binder returned to clients that bind to the audio player service; it gives them the
 * AudioPlayerService instance through its public field.
 */
package audio;

import android.os.Binder;

import co.ixtara.reader.service.AudioPlayerService;

public final class AudioPlayerBinder extends Binder
{
	public final AudioPlayerService service;

	public AudioPlayerBinder(AudioPlayerService audioPlayerService)
	{
		this.service = audioPlayerService;
	}
}
