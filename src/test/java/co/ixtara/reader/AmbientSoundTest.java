/*
 * Robolectric tests of the ambient sound mixer. Each test opens a reader on a saved epub and
 * serves the sound pack zip from a MockWebServer. Through the mixer dialog it drives the download,
 * the preset buttons and the volume controls, then checks the dialog's views and the
 * AmbientSoundService volumes. Tests that need the sounds but not the download path unpack the
 * pack directly with installPack.
 */
package co.ixtara.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import ambient.AmbientPack;
import ambient.AmbientPlayer;

import app.dialogs.MixerDialog;

import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.service.AmbientSoundService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import reader.Settings;
import ui.adapters.MixerViewHolder;

@RunWith(RobolectricTestRunner.class)
public class AmbientSoundTest {
    private final MockWebServer server = new MockWebServer();
    private Activity host;
    private ReaderActivity reader;
    private AmbientSoundService service;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ReaderTestSupport.initReader();
        // The pack URL points at the mock server, so a download click fetches the response the
        // test enqueued.
        Settings.getInstance(host).ambientPackUrl = server.url("/ambient.zip").toString();
        service = ReaderManager.getInstance().getAmbientSoundService();
        // ShadowMediaPlayer prepares only data sources that have registered media info.
        // Registering both track paths with a 60000 ms duration and no preparation delay lets the
        // service play them once a pack is unpacked there.
        for (String track : new String[]{"rain", "wind"}) {
            Uri uri = Uri.fromFile(new File(host.getFilesDir(), "ambient/ogg/" + track + ".ogg"));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Book 9 is saved first so that the ReaderBuilder below can open it.
        ReaderTestSupport.saveBook(host, 9, ReaderTestSupport.writeBook(host, ReaderTestSupport.info("epub", "ar")));
        reader = ReaderTestSupport.open(host, new ReaderBuilder(host, 9)).get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds a pack zip in memory: info.json lists the tracks, their display names and the relax
     * and focus presets, then each track gets a png and an ogg entry. With complete false only
     * rain gets files, so the pack names a track whose files are absent.
     */
    private static byte[] pack(boolean complete) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("info.json"));
            zip.write(("{\"tracks\":[\"rain\",\"wind\"],\"names\":[\"Rain\",\"Wind\"],"
                    + "\"relax\":[{\"rain\":7,\"wind\":3}],\"focus\":[{\"rain\":2}]}").getBytes());
            // The ogg files' folder has no entry of its own.
            zip.putNextEntry(new ZipEntry("images/"));
            // Each png is a 4x4 bitmap and each ogg is 64 zero bytes; playback here relies on the
            // media info registered in setUp.
            for (String track : complete ? new String[]{"rain", "wind"} : new String[]{"rain"}) {
                zip.putNextEntry(new ZipEntry("images/" + track + ".png"));
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
                zip.putNextEntry(new ZipEntry("ogg/" + track + ".ogg"));
                zip.write(new byte[64]);
            }
        }
        return bytes.toByteArray();
    }

    private MixerDialog openMixer() {
        // The menu click opens the dialog, and idling lets the fragment transaction run before the
        // tag lookup.
        shadowOf(reader).clickMenuItem(R.id.menu_sounds);
        ReaderTestSupport.idle();
        return (MixerDialog) reader.getSupportFragmentManager().findFragmentByTag("mixer");
    }

    private void installPack() throws Exception {
        // The pack goes through a temp file and is unpacked into files/ambient, the folder the
        // media info in setUp points to.
        File zip = File.createTempFile("ambient", ".zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(pack(true));
        }
        AmbientPack.extractZip(new File(host.getFilesDir(), "ambient"), new FileInputStream(zip));
    }

    private static MixerViewHolder row(MixerDialog dialog, int position) {
        RecyclerView list = dialog.getView().findViewById(R.id.list);
        // The idle plus a forced 600x600 measure and layout give the RecyclerView bound rows;
        // without a layout pass findViewHolderForAdapterPosition returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        return (MixerViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void downloadFetchesThePackAndShowsTheMixer() throws Exception {
        // Serves the full pack, so the download should end on the mixer panel with both tracks.
        server.enqueue(new MockResponse().setBody(new Buffer().write(pack(true))));
        MixerDialog dialog = openMixer();
        assertEquals(View.VISIBLE, dialog.downloadLayout.getVisibility());
        dialog.downloadButton.performClick();
        ReaderTestSupport.waitFor(() -> dialog.mixerLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.downloadLayout.getVisibility());
        assertEquals(2, dialog.adapter.getItemCount());
        // Row 1 is Wind, matching the order of the tracks array.
        assertEquals("Wind", row(dialog, 1).label.getText().toString());
    }

    @Test
    public void downloadCanBeCancelledAndReopeningShowsCancel() throws Exception {
        // Throttling the body to 64 bytes per second keeps the download running while the dialog
        // is dismissed and reopened.
        server.enqueue(new MockResponse().setBody(new Buffer().write(pack(true))).throttleBody(64, 1, TimeUnit.SECONDS));
        MixerDialog dialog = openMixer();
        dialog.downloadButton.performClick();
        dialog.dismiss();
        ReaderTestSupport.idle();
        // The reopened dialog picks up the download still running in the service, so its button
        // reads Cancel.
        Button button = openMixer().downloadButton;
        assertEquals("Cancel", button.getText().toString());
        // Cancel turns the button back to Download at once, and once the service stops, the mixer
        // must not have been shown.
        button.performClick();
        assertEquals("Download", button.getText().toString());
        ReaderTestSupport.waitFor(() -> !service.isDownloading());
        assertFalse(service.isMixerShown());
    }

    @Test
    public void brokenPackOrServerErrorLeavesTheDownloadPanel() throws Exception {
        // The first attempt gets the pack without wind's files and the second gets a 500. Both
        // must leave the download panel showing an enabled Download button.
        server.enqueue(new MockResponse().setBody(new Buffer().write(pack(false))));
        server.enqueue(new MockResponse().setResponseCode(500));
        MixerDialog dialog = openMixer();
        for (int attempt = 0; attempt < 2; attempt++) {
            dialog.downloadButton.performClick();
            ReaderTestSupport.waitFor(() -> !service.isDownloading());
            ReaderTestSupport.idle();
            assertFalse(service.isMixerShown());
            assertEquals(View.VISIBLE, dialog.downloadLayout.getVisibility());
            assertEquals("Download", dialog.downloadButton.getText().toString());
            assertTrue(dialog.downloadButton.isEnabled());
        }
    }

    @Test
    public void relaxAndFocusPlayTheirMixes() throws Exception {
        installPack();
        MixerDialog dialog = openMixer();
        assertEquals(View.VISIBLE, dialog.mixerLayout.getVisibility());
        dialog.getView().findViewById(R.id.relax).performClick();
        // The row bars show 10 minus the volume: relax sets rain 7 and wind 3, so rain's bar reads
        // 3 and wind's bar reads 7.
        assertEquals(3, row(dialog, 0).seekBar.getProgress());
        assertEquals(7, row(dialog, 1).seekBar.getProgress());
        dialog.getView().findViewById(R.id.focus).performClick();
        assertEquals(2, service.getVolume("rain"));
        assertEquals(0, service.getVolume("wind"));
        // Focus gives wind no level, so wind's volume is 0 and its bar reads 10 - 0 = 10.
        assertEquals(10, row(dialog, 1).seekBar.getProgress());
    }

    @Test
    public void aLoopingTrackKeepsItsCurvedVolume() throws Exception {
        installPack();
        // A player on rain.ogg whose completion is simulated; for a requested 0.5 the test expects
        // the curved volume log10(5), about 0.699, on the next player.
        AmbientPlayer player = new AmbientPlayer(service, Uri.fromFile(new File(host.getFilesDir(), "ambient/ogg/rain.ogg")), null);
        player.setVolume(0.5f, 0.5f);
        player.completionListener.onCompletion(player.currentPlayer);
        assertEquals(Math.log10(5), shadowOf(player.nextPlayer).getLeftVolume(), 0.001);
    }

    @Test
    public void rowsSwitchStopAndVolumeBarSetTheSound() throws Exception {
        installPack();
        MixerDialog dialog = openMixer();
        // With the sounds off, a tap on Focus switches them on and plays the focus mix.
        dialog.focusRadio.performClick();
        ReaderTestSupport.idle();
        assertTrue(dialog.soundsSwitch.isChecked());
        assertEquals(0, service.getVolume("wind"));
        MixerViewHolder rain = row(dialog, 0);
        // Progress 4 gives rain a volume of 10 - 4 = 6. The listener applies it in
        // onStopTrackingTouch, which setProgress does not call, so the test calls it directly.
        rain.seekBar.setProgress(4);
        ((SeekBar.OnSeekBarChangeListener) shadowOf(rain.seekBar).getOnSeekBarChangeListener()).onStopTrackingTouch(rain.seekBar);
        assertEquals(6, service.getVolume("rain"));
        // A first tap on the icon mutes the track, and a second tap restores its volume of 6.
        rain.icon.performClick();
        assertEquals(0, service.getVolume("rain"));
        rain.icon.performClick();
        assertEquals(6, service.getVolume("rain"));

        // Turning the switch off mutes rain, and turning it back on restores the focus mix's 2
        // rather than the custom 6.
        dialog.soundsSwitch.setChecked(false);
        assertEquals(0, service.getVolume("rain"));
        dialog.soundsSwitch.setChecked(true);
        assertEquals(2, service.getVolume("rain"));
        dialog.getView().findViewById(R.id.stop).performClick();
        assertEquals(0, service.getVolume("rain"));

        dialog.soundsSwitch.setChecked(true);
        // Moving the master bar to its maximum turns the sounds switch off and mutes rain, yet the
        // mixer stays shown.
        dialog.volumeSeekBar.setProgress(dialog.volumeSeekBar.getMax());
        ((SeekBar.OnSeekBarChangeListener) shadowOf(dialog.volumeSeekBar).getOnSeekBarChangeListener()).onStopTrackingTouch(dialog.volumeSeekBar);
        assertFalse(dialog.soundsSwitch.isChecked());
        assertEquals(0, service.getVolume("rain"));
        assertTrue(service.isMixerShown());
    }
}
