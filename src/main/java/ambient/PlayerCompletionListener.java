/*
 * On each completion, starts the queued player, makes it current, queues a fresh successor and
 * releases the finished one, looping the track without gaps.
 */
package ambient;

import android.media.MediaPlayer;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AmbientPlayer player;

    public PlayerCompletionListener(AmbientPlayer player) {
        this.player = player;
    }

    public final void onCompletion(MediaPlayer mp) {
        player.nextPlayer.start();

        player.currentPlayer = player.nextPlayer;
        player.queueNextPlayer();

        mp.release();
    }
}
