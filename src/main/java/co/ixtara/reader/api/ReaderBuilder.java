/*
 * Collects reader options through chained setters, then build packs them into Intent extras for
 * ReaderActivity and starts it in a new task. Right after that, unless disabled, it attaches a
 * shared MiniPlayer view to the bottom of the calling activity's content for books whose info says
 * mp3 or audio sync, and it reuses the same Intent so a click reopens the reader. Closing the mini
 * player notifies the reader listener, ends the tracked reading session and hands the stored
 * session to the stats listener through the static sendSessionToApp.
 */
package co.ixtara.reader.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.ixtara.reader.R;
import co.ixtara.reader.ReaderActivity;

import database.ReaderDatabase;

import book.BookInfoReader;

import reader.MiniPlayer;
import reader.MiniPlayerUi;
import reader.PlayerCallback;
import reader.ReadingSessionTracker;
import reader.Settings;
import reader.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ReaderBuilder {
    /**
     * Values for the saveState extra. setSaveState does not check its argument against them, and a
     * builder that never calls it sends SAVE_STATE_NOT_SAVED because the field starts at 0.
     */
    public static final int SAVE_STATE_NOT_SAVED = 0;
    public static final int SAVE_STATE_SAVED = 1;
    public static final int SAVE_STATE_DISABLED = 2;

    /**
     * Must be an Activity whenever the mini player is attached, because initMiniPlayer casts it to
     * find the content view.
     */
    private final Context context;
    private final int bookId;
    private String cover;
    private String title;
    private int position;
    private float percentageView;
    private ReaderStyle style;
    private List<NotesAndMarks> notesAndMarks;
    private int saveState;
    private boolean downloadEnabled;
    private StatsSessionListener readingStatsListener;
    private ReaderListener readerListener;
    private int fileId;
    private boolean miniPlayerEnabled = true;
    /**
     * Stays -1 until setMiniPlayerMargin is called, and is passed to MiniPlayer.bind
     * unchanged.
     */
    private int miniPlayerMargin = -1;

    public ReaderBuilder(Context context, int bookId) {
        this.context = context;
        this.bookId = bookId;
    }
    
    private void initMiniPlayer(Intent intent){
         if (!miniPlayerEnabled)
            return;

        // The info comes from the book's local file path, not from any builder setter.
        IxtaraFileInfo bookInfo = BookInfoReader.getInfo(UiUtils.getBookFilePath(context, bookId));

        // Example: type "epub" with hasAudioSync false returns here, while type "mp3" goes on even
        // without audio sync.
        if (!bookInfo.type.equals("mp3") && !bookInfo.hasAudioSync)
            return;

        MiniPlayerUi playerUi = MiniPlayerUi.getInstance();

        // Detach the view of a mini player that is still shown
        MiniPlayer previous = playerUi.miniPlayer;
        if (previous != null && previous.view.getParent() != null) {
            ((ViewGroup) previous.view.getParent()).removeView(previous.view);
        }

        // One MiniPlayer object is shared across builds, and each build overwrites its context,
        // cover, title, skip time, view and service.
        if (MiniPlayer.instance == null) {
            MiniPlayer.instance = new MiniPlayer();
        }
        MiniPlayer player = MiniPlayer.instance;
        player.context = context;
        player.coverPath = cover;
        player.title = title;
        player.skipMillis = Settings.getInstance(context).audioSkipTime;
        player.view = LayoutInflater.from(context).inflate(R.layout.mini_player_layout, null);
        // May be null if ReaderManager's connection to the audio service has not been established
        // yet.
        player.playerService = ReaderManager.getInstance().getAudioSyncService();
        // bind runs before height is read for the layout params below.
        player.bind(miniPlayerMargin);
        playerUi.miniPlayer = player;

        // Attach the mini player at the bottom of the activity content
        ViewGroup content = (ViewGroup) ((Activity) player.context).findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // The bottom margin lifts the player by its own height value; with a height of 0 it sits
        // flush with the bottom edge.
        params.setMargins(0, 0, 0, player.height);
        // addView fails for a view that already has a parent, so any parent is removed first.
        if (player.view.getParent() != null) {
            ((ViewGroup) player.view.getParent()).removeView(player.view);
        }
        content.addView(player.view, params);

        playerUi.miniPlayer.listener = new PlayerCallback() {
            @Override
            public void onClick() {
                context.startActivity(intent);
            }

            @Override
            public void onClose(int audioStatus) {
                if (readerListener != null)
                    readerListener.onReaderClosed(audioStatus);

                // The tracker's session is ended before sendSessionToApp reads the stored session
                // from the database.
                ReadingSessionTracker.getInstance(context)
                        .endSession();

                sendSessionToApp(context, readingStatsListener);
            }
        };
    }

    /**
     * Gives the stored session to the stats listener, then deletes its row by uuid so it is not
     * delivered twice. With no listener the row is kept; with no stored session nothing happens. A
     * JSONException is only logged. The mini player and the text reader both end with it.
     */
    public static void sendSessionToApp(Context context, StatsSessionListener listener) {
        try {
            final ReadingSession session = ReaderDatabase.getInstance(context).getReadingSession();
            if(session==null)return;
            if (listener != null){
                listener.onReadingSessionEnd(session);

                SQLiteDatabase db = ReaderDatabase.getInstance(context).getWritableDatabase();
                if(db!=null){
                    db.delete("reading_sessions", "uuid = ?", new String[]{
                            session.getUuid()
                    });
                }

            }
        } catch (JSONException e) {
            Log.e("ReaderBuilder", "sendSessionToApp: ", e);
        }
    }

    /**
     * Pass the custom style for reader view
     */
    public ReaderBuilder setReaderStyle(ReaderStyle style) {
        this.style = style;
        return this;
    }

    public ReaderBuilder setFileId(int fileId) {
        this.fileId = fileId;
        return this;
    }

    public ReaderBuilder setNotesAndMarks(List<NotesAndMarks> notesAndMarks) {
        this.notesAndMarks = notesAndMarks;
        return this;
    }

    public ReaderBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ReaderBuilder setCover(String cover) {
        this.cover = cover;
        return this;
    }

    public ReaderBuilder setPosition(int position) {
        this.position = position;
        return this;
    }

    public ReaderBuilder setPercentageView(float percentageView) {
        this.percentageView = percentageView;
        return this;
    }

    public ReaderBuilder setReaderListener(ReaderListener readerListener) {
        this.readerListener = readerListener;
        return this;
    }

    /**
     * Expects one of the SAVE_STATE constants; any int is stored as given.
     */
    public ReaderBuilder setSaveState(int state) {
        this.saveState = state;
        return this;
    }

    public ReaderBuilder setDownloadEnabled(boolean downloadEnabled) {
        this.downloadEnabled = downloadEnabled;
        return this;
    }

    public ReaderBuilder setReadingStatsListener(StatsSessionListener listener) {
        readingStatsListener = listener;
        return this;
    }

    /**
     * A pixel value forwarded to MiniPlayer.bind; it is used only when the mini player is shown.
     */
    public ReaderBuilder setMiniPlayerMargin(int miniPlayerMarginPx) {
        miniPlayerMargin = miniPlayerMarginPx;
        return this;
    }

    /**
     * Makes build skip initMiniPlayer, so no player view is added and no close callback ends the
     * session.
     */
    public ReaderBuilder disableMiniPlayer(){
        miniPlayerEnabled = false;
        return this;
    }

    public void build() {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra("bookId", bookId);
        // The cast requires the list given to setNotesAndMarks to be an ArrayList or null;
        // otherwise build throws a ClassCastException.
        intent.putExtra("notesAndMarks", (ArrayList<NotesAndMarks>) notesAndMarks);
        intent.putExtra("saveState", saveState);
        intent.putExtra("downloadEnabled", downloadEnabled);
        intent.putExtra("title", title);
        intent.putExtra("fileId", fileId);
        intent.putExtra("cover", cover);
        intent.putExtra("style", style);
        intent.putExtra("position", position);
        intent.putExtra("percentageView", percentageView);
        intent.putExtra("readerListener", readerListener);
        intent.putExtra("statsListener", readingStatsListener);

        // Sets the target by the caller's package name plus the fully qualified class name,
        // replacing the component set in the Intent constructor.
        intent.setClassName(context.getPackageName(), "co.ixtara.reader.ReaderActivity");

        // Needed for startActivity when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
		
        // Runs after the reader has started, and gets the same intent so the mini player can
        // reopen the reader.
        initMiniPlayer(intent);
    }
}
