/*
 * Loops one track URI without gaps using two MediaPlayer instances made from that URI:
 * currentPlayer plays while nextPlayer is chained to it with setNextMediaPlayer, and
 * PlayerCompletionListener rotates them on each completion. Volume levels are stored linearly in
 * [0, 1] and turned into player gains by a log10 curve, so a level of 0.5 becomes log10(5), about
 * 0.70, and 1 becomes 1.
 */
package ambient;

import android.media.MediaPlayer;
import android.net.Uri;

import audio.PlaybackStartListener;

import co.ixtara.reader.service.AmbientSoundService;

public final class AmbientPlayer {

    public final AmbientSoundService service;
    public final Uri uri;
    public final PlayerCompletionListener completionListener;

    public MediaPlayer currentPlayer = null;
    public MediaPlayer nextPlayer = null;

    /**
     * Clamped linear levels, not the gains given to the players; queueNextPlayer reads them for
     * each new player.
     */
    public float volumeLeft = 0f;
    public float volumeRight = 0f;

    public AmbientPlayer(AmbientSoundService service,
                  Uri trackUri,
                  PlaybackStartListener preparedListener) {
        completionListener = new PlayerCompletionListener(this);
        this.service = service;
        this.uri = trackUri;

        // Both stored levels are still 0f here, so the first player starts at gain 0 until
        // setVolume is called.
        currentPlayer = MediaPlayer.create(service, uri);
        currentPlayer.setVolume(volumeLeft, volumeRight);
        currentPlayer.setOnPreparedListener(preparedListener);

        // currentPlayer must be set before this call, since queueNextPlayer chains onto it.
        queueNextPlayer();
    }

    // Clamps both channels to [0, 1] and applies a logarithmic curve; levels below 0.15 use a fixed 0.2
    public final void setVolume(float left, float right) {
        volumeLeft = left;

        if(volumeLeft > 1f) {
            volumeLeft = 1f;
        }
        else if(volumeLeft < 0f) {
            volumeLeft = 0f;
        }

        volumeRight = right;

        if(volumeRight > 1f) {
            volumeRight = 1f;
        }
        else if(volumeRight < 0f) {
            volumeRight = 0f;
        }

        if(currentPlayer != null) {
            float dbLeft;
            float dbRight;

            if(volumeLeft < 0.15f)
                dbLeft = 0.2f;
            else
                dbLeft = (float)(Math.log10(volumeLeft * 10f));
            if(volumeRight < 0.15f)
                dbRight = 0.2f;
            else
                dbRight = (float)(Math.log10(volumeRight * 10f));

            currentPlayer.setVolume(dbLeft, dbRight);
        }

        if(nextPlayer != null) {
            float dbLeft;
            float dbRight;

            if(volumeLeft < 0.15f)
                dbLeft = 0.2f;
            else
                dbLeft = (float)(Math.log10(volumeLeft * 10f));
            if(volumeRight < 0.15f)
                dbRight = 0.2f;
            else
                dbRight = (float)(Math.log10(volumeRight * 10f));

            nextPlayer.setVolume(dbLeft, dbRight);
        }
    }

    /**
     * A null or released currentPlayer throws inside the try and is reported as not playing.
     */
    public final boolean isPlaying() {
        try {
            if(currentPlayer.isPlaying())
                return true;
        }
        catch (Exception e) {
            /* NOP */
        }
        return false;
    }

    /**
     * Replaces the nextPlayer reference, so the completion listener promotes the old next player
     * to current before calling this; both players share the one listener.
     */
    public final void queueNextPlayer() {
        nextPlayer = MediaPlayer.create(service, uri);
        // The queued player takes the stored levels through the same log curve as setVolume.
        nextPlayer.setVolume(volumeLeft < 0.15f ? 0.2f : (float) Math.log10(volumeLeft * 10f),
                volumeRight < 0.15f ? 0.2f : (float) Math.log10(volumeRight * 10f));
        currentPlayer.setNextMediaPlayer(nextPlayer);
        currentPlayer.setOnCompletionListener(completionListener);
        nextPlayer.setOnCompletionListener(completionListener);
    }
}
