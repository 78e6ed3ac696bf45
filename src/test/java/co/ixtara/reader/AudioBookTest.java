/*
 * Drives the library's audio-book screen, sleep timer, playback notification and mini player
 * through Robolectric, against the AudioPlayerService that ReaderManager binds. Each test starts
 * from setUp, which reinitializes the library and clears the shared list of close reports. A test
 * then saves a book through ReaderTestSupport, registers its audio with ShadowMediaPlayer and
 * opens it as a host would. Listener appends to that static list, and tests read it after closing
 * a screen or the mini player. Positions are in milliseconds: the book's two chapters of 3725 and
 * 125 seconds add up to the registered 3,850,000 ms duration.
 */
package co.ixtara.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.ReadingSession;
import co.ixtara.reader.api.StatsSessionListener;
import co.ixtara.reader.service.AudioPlayerService;

import database.ReaderDatabase;

import fragments.ReaderFragment;
import fragments.SoundMixerFragment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import reader.MiniPlayer;
import reader.MiniPlayerUi;

@RunWith(RobolectricTestRunner.class)
public class AudioBookTest {
    /**
     * Static so that every Listener instance, however it is created, reports to one list. It holds
     * Integer positions from onReaderClosed and ReadingSession objects from onReadingSessionEnd,
     * in call order.
     */
    static final List<Object> closed = new ArrayList<>();
    private Activity host;
    private AudioPlayerService service;

    public static class Listener implements ReaderListener, StatsSessionListener {
        @Override
        public void onReaderClosed(int position) {
            closed.add(position);
        }

        @Override
        public void onReadingSessionEnd(ReadingSession session) {
            closed.add(session);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes nothing to the parcel, so no Listener state survives parcelling; reports reach
         * the test only through the static list.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    @Before
    public void setUp() throws Exception {
        // Cleared first because the list is static and would otherwise carry reports over from an
        // earlier test.
        closed.clear();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ReaderTestSupport.initReader();
        // Read after initReader has reset the singletons, so each test gets the service of its own
        // run.
        service = ReaderManager.getInstance().getAudioSyncService();
    }

    private void saveAudioBook(int bookId, JSONObject info) throws Exception {
        // The book zip carries a 256-byte zero audio entry. Only its presence matters, since
        // playback goes through ShadowMediaPlayer.
        ReaderTestSupport.saveBook(host, bookId, ReaderTestSupport.writeBook(host, info, "audio.mp3", new byte[256]));
        // ShadowMediaPlayer plays a data source only after media info is registered for that exact
        // path, here the cache file audio/<bookId>.mp3. The info gives a 3,850,000 ms duration and
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(host.getCacheDir(), "audio/" + bookId + ".mp3").getPath()),
                new ShadowMediaPlayer.MediaInfo(3_850_000, 0));
    }

    private ReaderFragment openAudioBook(int bookId) throws Exception {
        saveAudioBook(bookId, ReaderTestSupport.info("mp3", "ar"));
        // Opens the book as an mp3 with its title, cover and listener set, and returns the
        // fragment placed in the reader's container.
        return screen(ReaderTestSupport.open(host, new ReaderBuilder(host, bookId).setTitle("Tides")
                .setCover(ReaderTestSupport.writeCover(host)).setReaderListener(new Listener())));
    }

    private static ReaderFragment screen(ActivityController<ReaderActivity> controller) {
        return (ReaderFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Returns the drawable resource id the image was created from, so play and pause states can be
     * compared with R.drawable ids.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void audioScreenPlaysPausesSkipsAndPlaysAChapter() throws Exception {
        ReaderFragment screen = openAudioBook(10);
        View view = screen.getView();
        // The chapter label starts at the first chapter, and the book is already playing when it
        // opens.
        assertEquals("Tides", ((TextView) view.findViewById(R.id.audio_title)).getText().toString());
        assertEquals("Dawn", ((TextView) view.findViewById(R.id.audio_chapter)).getText().toString());
        assertTrue(service.isPlaying());
        view.findViewById(R.id.audio_play).performClick();
        assertFalse(service.isPlaying());
        view.findViewById(R.id.audio_play).performClick();
        assertTrue(service.isPlaying());

        // Sets the skip step. The skip_time dialog, found by tag once the main looper has idled,
        // takes the 30-second choice and confirms it.
        view.findViewById(R.id.audio_skip_time).performClick();
        ReaderTestSupport.idle();
        View dialog = screen.requireActivity().getSupportFragmentManager().findFragmentByTag("skip_time").getView();
        dialog.findViewById(R.id.sec_30).performClick();
        dialog.findViewById(R.id.confirm).performClick();
        int before = service.getCurrentPosition();
        view.findViewById(R.id.audio_forward).performClick();
        ReaderTestSupport.idle();
        // Forward moves by the chosen step, 30 000 ms past the position read just before.
        assertEquals(before + 30_000, service.getCurrentPosition());

        view.findViewById(R.id.audio_chapters).performClick();
        Intent request = shadowOf(screen.requireActivity()).getNextStartedActivity();
        // Answers the chapter picker's request with chapter index 1, the second chapter.
        shadowOf(screen.requireActivity()).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("chapter", 1));
        ReaderTestSupport.idle();
        // Chapter 1 starts where chapter 0's 3725 seconds end: 3725 × 1000 = 3,725,000 ms.
        assertEquals(3_725_000, service.getCurrentPosition());
        assertEquals("Noon", ((TextView) view.findViewById(R.id.audio_chapter)).getText().toString());
        ImageView cover = view.findViewById(R.id.audio_cover);
        // The cover loads off the main thread, so waitFor idles the looper until the image
        // appears.
        ReaderTestSupport.waitFor(() -> cover.getDrawable() != null);

        // Reopening the book that is playing from the mini player keeps its place and its pause;
        // closing the screen reports that place.
        view.findViewById(R.id.audio_play).performClick();
        MiniPlayerUi.getInstance().miniPlayer.view.performClick();
        // The mini player's click starts the reader through the host, so the host's next started
        // intent builds the second reader.
        ActivityController<ReaderActivity> again = Robolectric.buildActivity(ReaderActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        assertFalse(service.isPlaying());
        assertEquals(3_725_000, service.getCurrentPosition());
        assertEquals("Noon", ((TextView) screen(again).getView().findViewById(R.id.audio_chapter)).getText().toString());
        again.pause().stop().destroy();
        // Destroying the reopened screen reports the paused position once. The list gets one
        // Integer and no session, since no stats listener was set.
        assertEquals(List.of(3_725_000), closed);
    }

    @Test
    public void sleepTimerStopsPlayback() throws Exception {
        ReaderFragment screen = openAudioBook(10);
        // Option 1 keeps playback going past 7 minutes and stops it before 9.
        ReaderFragment.setTimer(screen, 1);
        idleMinutes(7);
        assertTrue(service.isPlaying());
        idleMinutes(2);
        assertFalse(service.isPlaying());
        // Once the timer has paused playback, the play button shows the play icon.
        assertEquals(R.drawable.ic_play, icon(screen.getView().findViewById(R.id.audio_play)));
        service.togglePlayback();
        ReaderFragment.setTimer(screen, 2);
        idleMinutes(10);
        // Option 0, set before timer 2 runs out, leaves playback going 10 minutes later, so it
        // clears the pending timer.
        ReaderFragment.setTimer(screen, 0);
        idleMinutes(10);
        assertTrue(service.isPlaying());
        // At 28 minutes: the first chapter ends at 62 minutes 5 seconds.
        ReaderFragment.setTimer(screen, 5);
        // Option 5 stops at the chapter end. From 28 minutes, 34 more reach 62 minutes and
        // playback continues; one more minute passes 62 minutes 5 seconds, so playback stops.
        idleMinutes(34);
        assertTrue(service.isPlaying());
        idleMinutes(1);
        assertFalse(service.isPlaying());
    }

    /**
     * Advances the main looper's clock, running every delayed message due within that time.
     */
    private static void idleMinutes(int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    /**
     * While playing, the service's notification is posted on the player channel; pausing removes
     * it.
     */
    @Test
    public void playingShowsTheNotificationOnThePlayerChannel() throws Exception {
        openAudioBook(10);
        NotificationManager manager = host.getSystemService(NotificationManager.class);
        assertEquals(ReaderManager.CHANNEL_PLAYER_ID,
                shadowOf(manager).getNotification(AudioPlayerService.NOTIFICATION_ID).getChannelId());
        service.togglePlayback();
        assertNull(shadowOf(manager).getNotification(AudioPlayerService.NOTIFICATION_ID));
    }

    @Test
    public void openingAnotherBookStopsTheAudio() throws Exception {
        openAudioBook(10);
        // A plain epub without audio. Opening it must stop the audio and clear the current book id
        // to 0.
        ReaderTestSupport.saveBook(host, 11, ReaderTestSupport.writeBook(host, ReaderTestSupport.info("epub", "ar")));
        ReaderTestSupport.open(host, new ReaderBuilder(host, 11));
        assertEquals(0, service.getCurrentBookId());
        assertFalse(service.isPlaying());
    }

    @Test
    public void miniPlayerOfASyncedBookControlsTheAudioAndDeliversTheSession() throws Exception {
        // An epub with hasAudioSync set still gets its audio registered, so the text reader can
        // switch to listening.
        saveAudioBook(12, ReaderTestSupport.info("epub", "ar").put("hasAudioSync", true));
        Listener listener = new Listener();
        ReaderActivity reader = ReaderTestSupport.open(host, new ReaderBuilder(host, 12).setTitle("Tides").setCover("cover.png")
                .setMiniPlayerMargin(20).setReaderListener(listener).setReadingStatsListener(listener)).get();
        SoundMixerFragment text = (SoundMixerFragment) reader.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The text fragment's snapshot loads in the background; the listen menu item is used only
        // after it is there.
        ReaderTestSupport.waitFor(() -> text.snapshot != null);
        shadowOf(reader).clickMenuItem(R.id.menu_listen);
        assertEquals(12, service.getCurrentBookId());
        reader.finish();

        // After the reader finishes, the mini player sits on the host's content view, with the
        // bottom margin of 20 set on the builder.
        MiniPlayer player = MiniPlayerUi.getInstance().miniPlayer;
        ViewGroup content = host.findViewById(android.R.id.content);
        assertEquals(content, player.view.getParent());
        assertEquals(20, ((FrameLayout.LayoutParams) player.view.getLayoutParams()).bottomMargin);
        player.playButton.performClick();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_play, icon(player.playButton));
        player.playButton.performClick();
        // Forward from the start lands on 10 000 ms. Settings were reset in setUp, so the earlier
        // test's 30-second step does not apply.
        player.view.findViewById(R.id.fwd_seconds_button).performClick();
        ReaderTestSupport.idle();
        assertEquals(10_000, service.getCurrentPosition());
        // Tapping the mini player body starts ReaderActivity through the host.
        player.view.performClick();
        assertEquals(ReaderActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // The text reader was open, so its session is there to end and deliver.
        text.pager.setCurrentItem(1);
        player.view.findViewById(R.id.close).performClick();
        assertFalse(service.isPlaying());
        assertNull(player.view.getParent());
        // Close reports the audio position first, then the ended session for book 12, and the
        // stored session is removed from the database.
        assertEquals(service.getCurrentPosition(), closed.get(0));
        assertEquals(12, ((ReadingSession) closed.get(1)).getBookId());
        assertNull(ReaderDatabase.getInstance(host).getReadingSession());
    }

    @Test
    public void miniPlayerOpenedBeforeThePlayerIsBoundStillCloses() throws Exception {
        saveAudioBook(13, ReaderTestSupport.info("mp3", "ar"));
        // The host opens the book right after initializing, before the service connects.
        ReaderTestSupport.reset();
        // No idle() follows initialize, so build and close run while the bind callback is still
        // queued on the main looper; close still reports position 0.
        ReaderManager.initialize(host.getApplication());
        new ReaderBuilder(host, 13).setCover("cover.png").setReaderListener(new Listener()).build();
        MiniPlayerUi.getInstance().miniPlayer.view.findViewById(R.id.close).performClick();
        assertEquals(List.of(0), closed);
    }
}
