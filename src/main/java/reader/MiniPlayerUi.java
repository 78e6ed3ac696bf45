/*
 * Lazily created singleton that refreshes the controls of the current MiniPlayer: the play or
 * pause icon comes from the service state, and the skip labels come from skipMillis.
 */
package reader;

import co.ixtara.reader.R;

public final class MiniPlayerUi
{
	public static MiniPlayerUi instance;

	public MiniPlayer miniPlayer;

	public static MiniPlayerUi getInstance()
	{
		if (instance == null)
		{
			instance = new MiniPlayerUi();
		}
		return instance;
	}

	public final void updateIcons()
	{
		if (miniPlayer != null)
		{
			int icon;
			if (miniPlayer.playerService.isPlaying())
			{
				icon = R.drawable.icon_pause;
			}
			else
			{
				icon = R.drawable.ic_play;
			}
			miniPlayer.playButton.setImageResource(icon);
			// The labels show the first two digits, so 10000 becomes "10". playerService must be
			// set, because isPlaying is called on it without a check.
			miniPlayer.forwardTimeText.setText(String.valueOf(miniPlayer.skipMillis).substring(0, 2));
			miniPlayer.backwardTimeText.setText(String.valueOf(miniPlayer.skipMillis).substring(0, 2));
		}
	}
}
