/*
 * Drives the shared AudioPlayerService that ReaderManager holds. When the view is created it
 * starts bookId at position unless the service is already on that book, and the play, skip,
 * chapter and timer controls all go through service() and then refresh the play icon and chapter
 * label in updateViews. Chapters from BookInfoReader lie end to end by duration, so chapterAt and
 * chapterStart convert between milliseconds and chapter indexes for the chapter list result and
 * the end-of-chapter timer. Each service use allows for a null service, and on destroy the
 * service's position, or position without one, goes to readerListener.
 */
package fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.dialogs.SkipTimeDialog;
import app.dialogs.SleepTimerDialog;

import book.BookInfoReader;
import book.Chapter;

import co.ixtara.reader.R;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.StatsSessionListener;
import co.ixtara.reader.service.AudioPlayerService;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import reader.Settings;

import viewer.SleepTimerController;

/**
 * The audio book screen: cover, title and chapter, play and pause, skips, the chapter list, the
 * sleep timer and the skip time. The audio plays in AudioPlayerService.
 */
public class ReaderFragment extends BaseReaderFragment {
    /**
     * Request code of the chapter list, matched in onActivityResult.
     */
    public static final int REQUEST_CHAPTERS = 2;

    public String bookPath;
    public String bookKey;
    public int bookId;
    public String title;
    public String cover;
    /**
     * Playback position in milliseconds: where this book starts when the service is not already on
     * it, and what onDestroy reports when there is no service.
     */
    public int position;
    public double percentageView;
    public int saveState;
    public boolean downloadEnabled;
    public ReaderListener readerListener;
    public StatsSessionListener statsListener;
    public List notesAndMarks;

    public final SleepTimerController timer = new SleepTimerController(this);
    /**
     * Null until onCreateView reads them; chapterAt allows that, chapterStart does not.
     */
    public Chapter[] chapters;
    private ImageView playButton;
    private TextView chapterText;

    public AudioPlayerService service() {
        return ReaderManager.getInstance().getAudioSyncService();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_reader, container, false);
        chapters = BookInfoReader.readChapters(bookPath);
        ((TextView) view.findViewById(R.id.audio_title)).setText(title);
        chapterText = view.findViewById(R.id.audio_chapter);
        ImageView coverView = view.findViewById(R.id.audio_cover);
        // A cover starting with http loads from the web, otherwise from a file that exists; a null
        // or missing cover leaves the view as inflated.
        if (cover != null && cover.startsWith("http")) {
            Picasso.get().load(cover).into(coverView);
        } else if (cover != null && new File(cover).exists()) {
            Picasso.get().load(new File(cover)).into(coverView);
        }
        playButton = view.findViewById(R.id.audio_play);
        // If the service already holds this book the tap pauses or resumes it; otherwise this book
        // starts from position.
        playButton.setOnClickListener(v -> {
            AudioPlayerService service = service();
            if (service != null && service.getCurrentBookId() == bookId) {
                service.togglePlayback();
            } else {
                play(position);
            }
            updateViews();
        });
        view.findViewById(R.id.audio_forward).setOnClickListener(v -> skip(true));
        view.findViewById(R.id.audio_backward).setOnClickListener(v -> skip(false));
        view.findViewById(R.id.audio_chapters).setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), TabsActivity.class);
            intent.putExtra("path", bookPath);
            intent.putExtra("notes", new ArrayList<>());
            startActivityForResult(intent, REQUEST_CHAPTERS);
        });
        view.findViewById(R.id.audio_timer).setOnClickListener(v -> {
            SleepTimerDialog dialog = new SleepTimerDialog();
            dialog.timer = timer;
            dialog.show(requireActivity().getSupportFragmentManager(), "sleep_timer");
        });
        view.findViewById(R.id.audio_skip_time).setOnClickListener(
                v -> new SkipTimeDialog().show(requireActivity().getSupportFragmentManager(), "skip_time"));
        // The book that is playing goes on where it is; another book starts at the intent's position.
        AudioPlayerService service = service();
        if (service == null || service.getCurrentBookId() != bookId) {
            play(position);
        }
        updateViews();
        return view;
    }

    private void play(int millis) {
        AudioPlayerService service = service();
        if (service != null) {
            service.play(bookId, bookPath, title, millis);
        }
    }

    private void skip(boolean forward) {
        AudioPlayerService service = service();
        if (service != null) {
            // The skip length is read from Settings on each press and passed as milliseconds.
            int millis = Settings.getInstance(requireContext()).audioSkipTime;
            if (forward) {
                service.skipForward(millis);
            } else {
                service.skipBackward(millis);
            }
        }
        updateViews();
    }

    /**
     * The index of the chapter playing at millis; chapters follow each other by duration.
     */
    public int chapterAt(int millis) {
        // Adds each chapter's duration, in seconds, to a running end and returns the first chapter
        // ending after millis: durations 60 and 90 give ends 60000 and 150000, so 70000 falls in
        // chapter 1. Past the end it returns the last chapter, and 0 when there are no chapters.
        int start = 0;
        for (int i = 0; chapters != null && i < chapters.length; i++) {
            start += chapters[i].duration * 1000;
            if (millis < start) return i;
        }
        return chapters == null ? 0 : Math.max(0, chapters.length - 1);
    }

    /**
     * Where a chapter starts in the audio, in milliseconds.
     */
    public int chapterStart(int index) {
        // Sums the durations before index, so 0 gives 0 and chapters.length gives the whole
        // length; index must not exceed chapters.length.
        int start = 0;
        for (int i = 0; i < index; i++) {
            start += chapters[i].duration * 1000;
        }
        return start;
    }

    private void updateViews() {
        AudioPlayerService service = service();
        boolean playing = service != null && service.isPlaying();
        // The icon reads the service's state rather than assuming what the click did.
        playButton.setImageResource(playing ? R.drawable.icon_pause : R.drawable.ic_play);
        if (chapters != null && chapters.length > 0) {
            // The label follows the service's position; without a service it shows the first
            // chapter.
            chapterText.setText(chapters[chapterAt(service == null ? 0 : service.getCurrentPosition())].title);
        }
    }

    /**
     * Codes from SleepTimerDialog: 0 cancels, 1 to 4 stop after 8, 15, 30 or 60 minutes, 5 at the
     * end of the playing chapter.
     */
    public static void setTimer(ReaderFragment reader, int code) {
        if (code == 0) {
            reader.timer.cancel();
        } else if (code == 5) {
            AudioPlayerService service = reader.service();
            int now = service == null ? 0 : service.getCurrentPosition();
            // Time left in the playing chapter is the next chapter's start minus now: durations 60
            // and 90 seconds at now 70000 give chapterStart(2) = 150000, so the timer runs 80000
            // ms.
            reader.timer.start(reader.chapterStart(reader.chapterAt(now) + 1) - now);
        } else {
            // Minutes from MINUTES are turned into milliseconds as a long.
            reader.timer.start(SleepTimerController.MINUTES[code] * 60_000L);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHAPTERS && resultCode == Activity.RESULT_OK && data != null) {
            int chapter = data.getIntExtra("chapter", 0);
            // Playback restarts at the chosen chapter's start, chapter 0 when the extra is
            // missing.
            play(chapterStart(chapter));
            updateViews();
            // The seek ends later, so the label takes the chapter asked for.
            chapterText.setText(chapters[chapter].title);
        }
    }

    @Override
    public void refresh() {
        if (playButton != null) {
            updateViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (readerListener != null) {
            AudioPlayerService service = service();
            // Reports the service's position, or position when there is no service.
            readerListener.onReaderClosed(service == null ? position : service.getCurrentPosition());
        }
    }
}
