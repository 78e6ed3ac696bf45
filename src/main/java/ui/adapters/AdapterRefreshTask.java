/*
 * Runnable that, when run, tells its MixerAdapter every row changed, so all visible rows rebind.
 */
package ui.adapters;

public final class AdapterRefreshTask implements Runnable {
    public final MixerAdapter adapter;

    public AdapterRefreshTask(MixerAdapter adapter) {
        this.adapter = adapter;
    }

	@Override
	public void run() {
		adapter.notifyDataSetChanged();
	}
}
