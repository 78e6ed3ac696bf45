/*
 * Runnable that calls runScheduledTask on its AmbientSoundService each time it runs, so that
 * service work can be posted to any Runnable scheduler.
 */
package audio;

import co.ixtara.reader.service.AmbientSoundService;

public final class AmbientSoundTask implements Runnable
{
	public final AmbientSoundService service;

	public AmbientSoundTask(AmbientSoundService ambientSoundService)
	{
		this.service = ambientSoundService;
	}

	@Override
	public final void run()
	{
		this.service.runScheduledTask();
	}
}
