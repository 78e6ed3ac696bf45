/*
 * Receives clicks on the mini player's body and its close event, which carries the playback
 * position or 0.
 */
package reader;

public interface PlayerCallback
{
	void onClick();

	void onClose(int audioStatus);
}
