/*
 * Keeps looping players in step with a map of wanted track volumes, and downloads the sound pack
 * when asked. startDownload fetches the archive on a background thread, unpacks it into a cache
 * staging folder and replaces files/ambient only when the staged pack is valid; pack() then loads
 * it lazily. playMix, stop and setVolume change the volumes map and post an AmbientSoundTask to
 * the main-thread handler, while runScheduledTask starts, adjusts and releases players to match
 * that map.
 */
package co.ixtara.reader.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import ambient.AmbientPack;
import ambient.AmbientPlayer;

import audio.AmbientSoundBinder;
import audio.AmbientSoundTask;
import audio.PlaybackStartListener;

import events.LoadingEvent;
import events.SoundStateEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import reader.ProgressInterceptor;
import reader.ProgressListener;
import reader.Settings;

/**
 * Plays the ambient sound pack: downloads it from Settings.ambientPackUrl into files/ambient,
 * keeps one looping AmbientPlayer per track that has a volume, and applies the volumes of the
 * relax or focus mix or of the mixer's rows (0 silent to 10).
 */
public class AmbientSoundService extends Service {
    /**
     * Static and volatile, so cancelDownload works without an instance and the download thread's
     * reset to null reaches other threads; non-null means a download is running.
     */
    private static volatile Call downloadCall;

    private final AmbientSoundBinder binder = new AmbientSoundBinder(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Integer> volumes = new HashMap<>();
    /**
     * Live players keyed by track; a track is present only while its volume was nonzero at the
     * last runScheduledTask.
     */
    private final Map<String, AmbientPlayer> players = new HashMap<>();
    private AmbientPack pack;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private File packDirectory() {
        return new File(getFilesDir(), "ambient");
    }

    /**
     * Stays null while files/ambient holds no valid pack, so validity is checked again on each
     * call until a pack loads.
     */
    private AmbientPack pack() {
        if (pack == null && AmbientPack.isValid(packDirectory())) {
            pack = new AmbientPack(packDirectory());
        }
        return pack;
    }

    public boolean isDownloading() {
        return downloadCall != null;
    }

    public static void cancelDownload() {
        Call call = downloadCall;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Downloads and unpacks the pack in the background; SoundStateEvent follows when a valid
     * pack is in place, a LoadingEvent(false) ends the download either way.
     */
    public void startDownload() {
        // A second call during a running download returns at once, so two downloads never write
        // the same cache files.
        if (isDownloading()) {
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new ProgressInterceptor(new ProgressListener()))
                .build();
        Call call = client.newCall(new Request.Builder().url(Settings.getInstance(this).ambientPackUrl).build());
        downloadCall = call;
        new Thread(() -> {
            File archive = new File(getCacheDir(), "ambient.zip");
            boolean valid = false;
            try (Response response = call.execute()) {
                if (response.isSuccessful()) {
                    try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(archive)) {
                        byte[] buffer = new byte[8192];
                        int size;
                        while ((size = in.read(buffer)) != -1) {
                            out.write(buffer, 0, size);
                        }
                    }
                    EventBus.getDefault().post(new LoadingEvent(true));
                    // Unpacking goes to a cache folder, cleared of any leftover first, so a broken
                    // archive leaves the installed pack untouched.
                    File staging = new File(getCacheDir(), "ambient");
                    deleteTree(staging);
                    AmbientPack.extractZip(staging, new FileInputStream(archive));
                    valid = AmbientPack.isValid(staging);
                    if (valid) {
                        // The old pack is deleted only after the staged one checks out, and
                        // renameTo's result decides whether the swap counts as valid.
                        deleteTree(packDirectory());
                        valid = staging.renameTo(packDirectory());
                    }
                }
            } catch (Exception e) {
                valid = false;
            } finally {
                // Runs on every outcome, including a cancelled call: the archive goes,
                // LoadingEvent(false) is posted and a new download may start.
                archive.delete();
                EventBus.getDefault().post(new LoadingEvent(false));
                downloadCall = null;
            }
            if (valid) {
                // Clearing pack makes the next pack() call read the newly installed folder.
                handler.post(() -> {
                    pack = null;
                    EventBus.getDefault().post(new SoundStateEvent());
                });
            }
        }).start();
    }

    /**
     * Children are deleted before their folder, because File.delete fails on a non-empty
     * directory; a missing file makes no change.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    public boolean isMixerShown() {
        return pack() != null;
    }

    public String[] getSounds() {
        return pack() == null ? new String[]{} : pack.tracks;
    }

    public void playRelax() {
        if (pack() != null && pack.relaxMaps.length > 0) {
            playMix(pack.relaxMaps[0]);
        }
    }

    public void playFocus() {
        if (pack() != null && pack.focusMaps.length > 0) {
            playMix(pack.focusMaps[0]);
        }
    }

    /**
     * Replaces the whole mix, so tracks absent from the map read as 0 and are released on the next
     * run; map values must be Integers.
     */
    private void playMix(Map mix) {
        volumes.clear();
        for (Object track : mix.keySet()) {
            volumes.put((String) track, (Integer) mix.get(track));
        }
        handler.post(new AmbientSoundTask(this));
    }

    public void stop() {
        volumes.clear();
        handler.post(new AmbientSoundTask(this));
    }

    /**
     * After playMix of {rain=6}, rain reads 6 and any other track reads 0.
     */
    public int getVolume(String track) {
        Integer volume = volumes.get(track);
        return volume == null ? 0 : volume;
    }

    public void setVolume(int volume, String track) {
        volumes.put(track, volume);
        handler.post(new AmbientSoundTask(this));
    }

    public Bitmap getImage(String track, int width, int height) {
        return pack().decodeImage(track, width, height);
    }

    /**
     * Falls back to the track id when it is not in the pack or names is shorter than tracks.
     */
    public String getName(String track) {
        String[] tracks = pack().tracks;
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].equals(track) && i < pack.names.length) {
                return pack.names[i];
            }
        }
        return track;
    }

    /**
     * Brings the players in line with the volumes: silent tracks stop, the others play looping
     * at their level.
     */
    public void runScheduledTask() {
        // Loops over a copy of the keys because entries are removed inside the loop; both players
        // of a silenced track are released.
        for (String track : players.keySet().toArray(new String[0])) {
            if (getVolume(track) == 0) {
                AmbientPlayer player = players.remove(track);
                player.currentPlayer.release();
                player.nextPlayer.release();
            }
        }
        // The release pass above runs even without a pack, so players can still be silenced.
        if (pack() == null) {
            return;
        }
        for (Map.Entry<String, Integer> entry : volumes.entrySet()) {
            if (entry.getValue() == 0) {
                continue;
            }
            AmbientPlayer player = players.get(entry.getKey());
            if (player == null) {
                // A new track's player reads ogg/<track>.ogg from the pack folder and is started
                // once; later runs only change its volume.
                Uri uri = Uri.fromFile(new File(pack.directory, "ogg/" + entry.getKey() + ".ogg"));
                player = new AmbientPlayer(this, uri, new PlaybackStartListener());
                players.put(entry.getKey(), player);
                player.currentPlayer.start();
            }
            // Scales the 0 to 10 level to a fraction: 6 becomes 0.6, 10 becomes 1.0.
            float level = entry.getValue() / 10f;
            player.setVolume(level, level);
        }
    }

    @Override
    public void onDestroy() {
        // stop only posts a task, so runScheduledTask is called directly to release every player
        // before the service is gone.
        stop();
        runScheduledTask();
        super.onDestroy();
    }
}
