/*
 * Holds at most one MediaPlayer, for the book in currentBookId, whose audio is copied from the
 * book file to cache/audio/<bookId>.mp3 and played from there. Each state change calls
 * onStateChanged, which posts or cancels the ongoing notification to match isPlaying and refreshes
 * the mini player's icons. currentBookId 0 means no audio is loaded.
 */
package co.ixtara.reader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import audio.AudioPlayerBinder;

import book.BookInfoReader;

import co.ixtara.reader.R;
import co.ixtara.reader.api.ReaderManager;

import java.io.File;
import java.io.FileOutputStream;

import reader.MiniPlayerUi;

/**
 * Plays a book's audio, the audio.mp3 entry of its book file, and shows its notification on the
 * player channel while it plays.
 */
public class AudioPlayerService extends Service {
    /**
     * One id for both posting and cancelling, so each new notification replaces the previous one.
     */
    public static final int NOTIFICATION_ID = 7;

    private final AudioPlayerBinder binder = new AudioPlayerBinder(this);
    private MediaPlayer player;
    private int currentBookId;
    private String title;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public int getCurrentBookId() {
        return currentBookId;
    }

    /**
     * Starts a book's audio at startMillis; the audio of another book stops first. Returns false
     * when the book has no audio.
     */
    public boolean play(int bookId, String bookPath, String title, int startMillis) {
        // The file is loaded only for another book or after stop; replaying the same book reuses
        // the prepared player and just seeks.
        if (bookId != currentBookId || player == null) {
            stop();
            byte[] audio = BookInfoReader.readEntry(bookPath, "audio.mp3");
            if (audio == null) {
                return false;
            }
            // The extracted entry is written to a cache file before being handed to MediaPlayer as
            // a path; the same book id overwrites its earlier copy.
            File file = new File(getCacheDir(), "audio/" + bookId + ".mp3");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(audio);
                player = new MediaPlayer();
                player.setDataSource(file.getPath());
                player.prepare();
            } catch (Exception e) {
                // stop releases the half-built player and resets currentBookId, so a failed load
                // leaves nothing playing.
                stop();
                return false;
            }
            // When the audio ends, the player stays loaded at its position while the notification
            // is taken down.
            player.setOnCompletionListener(mp -> stopPlayback());
            currentBookId = bookId;
            this.title = title;
        }
        // Runs for a freshly loaded and an already loaded book alike, so a repeat play jumps to
        // startMillis.
        player.seekTo(startMillis);
        player.start();
        onStateChanged();
        return true;
    }

    public void togglePlayback() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        onStateChanged();
    }

    public void skipForward(int millis) {
        if (player != null) {
            // Clamped at the duration: at 50 s of 60 s, skipping 30 s seeks to 60 s.
            player.seekTo(Math.min(player.getDuration(), player.getCurrentPosition() + millis));
        }
    }

    public void skipBackward(int millis) {
        if (player != null) {
            // Clamped at 0: at 5 s, skipping back 10 s seeks to the start.
            player.seekTo(Math.max(0, player.getCurrentPosition() - millis));
        }
    }

    /**
     * Pauses playback and takes the notification down; the position is kept.
     */
    public void stopPlayback() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        onStateChanged();
    }

    /**
     * Ends the current book's audio.
     */
    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        // With the id at 0, the next play reloads the file even for the same book.
        currentBookId = 0;
        onStateChanged();
    }

    public int getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    private void onStateChanged() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (isPlaying()) {
            Notification notification = new NotificationCompat.Builder(this, ReaderManager.CHANNEL_PLAYER_ID)
                    .setSmallIcon(R.drawable.ic_play)
                    .setContentTitle(title)
                    .setOngoing(true)
                    .build();
            manager.notify(NOTIFICATION_ID, notification);
        } else {
            manager.cancel(NOTIFICATION_ID);
        }
        // Icons are refreshed only once the mini player and its play button exist.
        if (MiniPlayerUi.getInstance().miniPlayer != null && MiniPlayerUi.getInstance().miniPlayer.playButton != null) {
            MiniPlayerUi.getInstance().updateIcons();
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
