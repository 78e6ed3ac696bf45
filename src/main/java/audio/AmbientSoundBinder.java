/*
 * Binder returned to clients that bind to the ambient sound service; it gives them the
 * AmbientSoundService instance through its public field.
 */
package audio;

import android.os.Binder;

import co.ixtara.reader.service.AmbientSoundService;

public final class AmbientSoundBinder extends Binder
{
	public final AmbientSoundService service;

	public AmbientSoundBinder(AmbientSoundService ambientSoundService)
	{
		this.service = ambientSoundService;
	}
}
