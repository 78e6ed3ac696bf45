/*
 * Hosts one book's reading screen. onCreate reads the launch extras, derives the book path from
 * the book id, looks up its key in the book_key table, starts a dictionary download for English
 * books when dictionary.db is missing, sets up an immersive layout with a blurred-cover toolbar,
 * and stops the audio service if it is on another book. It then attaches one fragment:
 * ProtectedBookFragment for type 1, StandaloneFragment for type 2, and otherwise, by the file type
 * BookInfoReader reports, a ReaderFragment through showReader for mp3, a PdfReaderFragment for
 * pdf, or a SoundMixerFragment for anything else. Only the pdf and mixer fragments, or a
 * BaseReaderFragment already in the container, are stored in fragment, which onKeyDown checks
 * before consuming keys.
 */
package co.ixtara.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.ReaderStyle;
import co.ixtara.reader.api.StatsSessionListener;
import co.ixtara.reader.api.IxtaraFileInfo;
import co.ixtara.reader.util.DictionaryDownloadService;

import com.squareup.picasso.Picasso;

import book.BookInfoReader;

import database.ReaderDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import fragments.BaseReaderFragment;
import fragments.PdfReaderFragment;
import fragments.ProtectedBookFragment;
import fragments.ReaderFragment;
import fragments.SoundMixerFragment;
import fragments.StandaloneFragment;

import navigation.ReaderBackCallback;

import reader.MiniPlayerUi;
import reader.Settings;
import reader.UiUtils;

import ui.ToolbarController;

public class ReaderActivity extends AppCompatActivity {
        /**
         * Set only by showReader; hideReader acts on it.
         */
        private ReaderFragment readerFragment;
        private ImageView coverBackground;
        private View toolbarTransparent, toolbarContainer;
        private Toolbar toolbar;
        private ToolbarController toolbarController;

        /**
         * bookPath comes from the book id through UiUtils, not from the intent; bookKey is null
         * only when getReadableDatabase returns null, and a missing row or a failed query leaves
         * it empty.
         */
        private String bookPath, bookKey, title, cover;
        private int bookId;
        private ReaderStyle style;
        private int position;
        private float percentageView;
        /**
         * Passed to whichever fragment is created; never null once an intent was read.
         */
        private List notesAndMarks;
        private ReaderListener readerListener;
        private StatsSessionListener statsListener;
        private boolean downloadEnabled;
        private int fileId;
        private int saveState;
        public static int instanceCount;
        /**
         * The BaseReaderFragment in the container, either restored or created for pdf and mixer
         * books; stays null for types 1 and 2 and for mp3 books.
         */
        private BaseReaderFragment fragment;

        /**
         * Hides the status and navigation bars with sticky immersive flags and registers a
         * listener that reapplies the same flags whenever the system reports the fullscreen bit
         * cleared, so bars revealed by a swipe are hidden again.
         */
        private void hideSystemUi() {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                View decorView = getWindow().getDecorView();
                decorView
                  .setOnSystemUiVisibilityChangeListener(visibility -> {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                              | View.SYSTEM_UI_FLAG_FULLSCREEN
                              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                  });
                // Keep screen on if requested by settings
                if (Settings.getInstance(this).keepAwake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_reader);
                Intent intent = getIntent();
                // Without an intent every field keeps its default, so bookPath is still null when
                // BookInfoReader.getInfo is called below.
                if(intent != null) {
                        bookId = intent.getIntExtra("bookId", 0);
                        fileId = intent.getIntExtra("fileId", 0);
                        Object obj = intent.getSerializableExtra("notesAndMarks");
                        // Only the first element is type-checked; the rest of the list is cast
                        // unchecked. A missing, non-list or empty extra becomes
                        // Collections.emptyList, which cannot be modified.
                        if (obj instanceof List && !((List<?>) obj).isEmpty() && ((List<?>) obj).get(0) instanceof NotesAndMarks) {
                                notesAndMarks = (List<NotesAndMarks>) obj;
                        } else {
                                notesAndMarks = Collections.emptyList();
                        }
                        saveState = intent.getIntExtra("saveState", 0);
                        title = intent.getStringExtra("title");
                        cover = intent.getStringExtra("cover");
                        // Null when the extra is absent; the mixer branch then falls back to fixed
                        // defaults.
                        style = (ReaderStyle) intent.getSerializableExtra("style");
                        position = intent.getIntExtra("position", 0);
                        percentageView = intent.getFloatExtra("percentageView", 0);
                        // getIntent() returns the same intent checked above.
                        readerListener = getIntent().getParcelableExtra("readerListener");
                        statsListener = getIntent().getParcelableExtra("statsListener");
                        bookPath = UiUtils.getBookFilePath(this,bookId);
                        SQLiteOpenHelper helper = ReaderDatabase.getInstance(this);
                        SQLiteDatabase database = helper.getReadableDatabase();
                        if (database == null) {
                                bookKey = null;
                        } else {
                                String key = "";
                                Cursor cursor = null;
                                try {
                                        // Selects the key column for this book id; only the first
                                        // matching row is read, so any later duplicate rows are
                                        // ignored.
                                        cursor = database.query("book_key", new String[]{"key"}, "book_id = ?",
                                                new String[]{String.valueOf(bookId)}, null, null, null);
                                        if (cursor != null && cursor.moveToFirst()) {
                                                key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
                                        }
                                } catch (Exception e) {
                                        // a failed lookup leaves the empty key
                                } finally {
                                        if (cursor != null) {
                                                cursor.close();
                                        }
                                        // The cursor and the database are closed whether the query
                                        // succeeded or not.
                                        database.close();
                                }
                                bookKey = key;
                        }
                        downloadEnabled = intent.getBooleanExtra("downloadEnabled", false);
                        Log.i("ReaderActivity", "getData: bookPath = " + bookPath);
                }
                // The dictionary check runs only when the book info reports language en; a null
                // info skips it.
                IxtaraFileInfo ixtaraFileInfo = BookInfoReader.getInfo(bookPath);
                if(ixtaraFileInfo != null && ixtaraFileInfo.language.equals("en")){
                        if (!isDictionaryExists(this)) {
                                Intent serviceIntent = new Intent(this, DictionaryDownloadService.class);
                                serviceIntent.setAction("co.ixtara.app.services.action.DOWNLOAD_DICTIONARY");
                                // A download service is started on every launch while
                                // dictionary.db is missing; this activity does not wait for it to
                                // finish.
                                startService(serviceIntent);
                        }
                }
                hideSystemUi();
                toolbar = findViewById(R.id.toolbar);
                coverBackground = findViewById(R.id.tool_bar_cover_bg);
                toolbarTransparent = findViewById(R.id.toolbar_transeparent);
                toolbarContainer = findViewById(R.id.toolbar_container);
                ((TextView) findViewById(R.id.toolbar_title)).setTextColor(ContextCompat.getColor(this, R.color.fixed_white));
                ((TextView) findViewById(R.id.toolbar_title)).setText(title);
                setSupportActionBar(toolbar);
                // A cover starting with http, which includes https, is loaded as a URL; any other
                // value is a local path, loaded only if the file exists. Both are blurred with
                // radius 100. Only a null or empty cover gets the dark grey background, so a
                // missing local file leaves the background unchanged.
                if (cover != null && !cover.isEmpty()) {
                        if (cover.startsWith("http")) {
                                Picasso.get()
                                  .load(cover)
                                  .transform(new BlurTransformation(this, 100))
                                  .into(coverBackground);
                        } else {
                                File coverFile = new File(cover);
                                if (coverFile.exists()) {
                                        Picasso.get()
                                          .load(coverFile)
                                          .transform(new BlurTransformation(this, 100))
                                          .into(coverBackground);
                                }
                        }
                } else {
                        toolbarTransparent.setBackgroundColor(
                                ResourcesCompat.getColor(getResources(), R.color.dark_grey, null)
                        );
                }

                toolbarController = new ToolbarController(this, toolbarContainer);
                // Let the layout extend behind the system bars
                ((Activity) toolbarController.context).getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

                // Stop miniPlayer if it is not closed
                if (ReaderManager.getInstance().getAudioSyncService() != null) {
                        // Playback continues when the service reports book id 0 or this same book;
                        // otherwise the mini player's view is detached from its parent first and
                        // then the service is stopped.
                        int previousBookId = ReaderManager.getInstance().getAudioSyncService().getCurrentBookId();
                        if (previousBookId != 0 && previousBookId != bookId) {
                                if(MiniPlayerUi.getInstance().miniPlayer!=null &&MiniPlayerUi.getInstance().miniPlayer.view.getParent() != null) {
                                        ((ViewGroup)MiniPlayerUi.getInstance().miniPlayer.view.getParent()).removeView(MiniPlayerUi.getInstance().miniPlayer.view);
                                }
                                ReaderManager.getInstance().getAudioSyncService().stop();
                        }
                }
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
                // A container holding some other kind of fragment gets nothing added or refreshed.
                // A BaseReaderFragment already there, as after the activity is recreated, is
                // refreshed and kept, because every creation branch below requires an empty
                // container.
                if (currentFragment == null || currentFragment instanceof BaseReaderFragment) {
                        fragment = (BaseReaderFragment) currentFragment;
                        if (fragment != null) {
                                fragment.refresh();
                        }
                        // A missing type extra gives -1, which falls through to the file-type
                        // branches.
                        int readerType = getIntent().getIntExtra("type", -1);
                        if (currentFragment == null) {
                                if (readerType == 1) {
                                        // Cancels the toolbar's pending auto-hide so the toolbar
                                        // stays visible for protected and standalone books.
                                        toolbarController.handler.removeCallbacks(toolbarController.hideRunnable);
                                        toolbar.setVisibility(View.VISIBLE);
                                        String path = getIntent().getStringExtra("book_path");
                                        String password = getIntent().getStringExtra("password");
                                        String query = getIntent().getStringExtra("query");
                                        // Its inputs are set as fields before the add; a fragment
                                        // not yet added has no tag, so getTag() yields null and it
                                        // is added untagged.
                                        ProtectedBookFragment bookFragment = new ProtectedBookFragment();
                                        bookFragment.bookPath = path;
                                        bookFragment.password = password;
                                        bookFragment.query = query;
                                        currentFragment = bookFragment;
                                        getSupportFragmentManager().beginTransaction()
                                          .add(R.id.fragmentContainer, currentFragment, currentFragment.getTag())
                                          .commit();
                                }
                                else if (readerType == 2) {
                                        toolbarController.handler.removeCallbacks(toolbarController.hideRunnable);
                                        toolbar.setVisibility(View.VISIBLE);
                                        currentFragment = new StandaloneFragment();
                                        getSupportFragmentManager().beginTransaction()
                                          .add(R.id.fragmentContainer, currentFragment, currentFragment.getTag())
                                          .commit();
                                }
                                else {
                                        // The info is read again; a null result or any type other
                                        // than mp3 and pdf falls to the mixer branch.
                                        IxtaraFileInfo bookInfo = BookInfoReader.getInfo(bookPath);
                                        if (bookInfo != null && bookInfo.type.equals("mp3")) {
                                                // The mp3 reader hides the toolbar container and is
                                                // not stored in fragment, so key events get default
                                                // handling.
                                                toolbarContainer.setVisibility(View.GONE);
                                                showReader(
                                                  bookPath, bookKey, bookId, title, cover, position,
                                                  notesAndMarks, percentageView, saveState, downloadEnabled
                                                );
                                        } else if (bookInfo != null && bookInfo.type.equals("pdf")) {
                                                toolbarContainer.setVisibility(View.VISIBLE);
                                                // fragment is always null here because the container
                                                // was empty, so a new fragment is always created;
                                                // the mixer branch below works the same way.
                                                if (fragment == null) {
                                                        PdfReaderFragment pdfFragment = new PdfReaderFragment(bookId, bookPath);
                                                        pdfFragment.position = position;
                                                        pdfFragment.percentageView = percentageView;
                                                        pdfFragment.notesAndMarks = notesAndMarks;
                                                        pdfFragment.readerListener = readerListener;
                                                        pdfFragment.toolbarController = toolbarController;
                                                        // The controller and the fragment reference each
                                                        // other, so both links are set before the add.
                                                        toolbarController.fragment = pdfFragment;
                                                        fragment = pdfFragment;
                                                        getSupportFragmentManager().beginTransaction()
                                                          .add(R.id.fragmentContainer, pdfFragment)
                                                          .commit();
                                                }
                                                fragment.refresh();
                                        } else {
                                                toolbarContainer.setVisibility(View.VISIBLE);
                                                if (fragment == null) {
                                                        SoundMixerFragment mixerFragment = new SoundMixerFragment(bookPath, bookKey, bookId);
                                                        // The fragment gets its own mutable copy, since the
                                                        // empty list from onCreate cannot be modified.
                                                        if (notesAndMarks == null) {
                                                                mixerFragment.notesAndMarks = new ArrayList<>();
                                                        } else {
                                                                mixerFragment.notesAndMarks = new ArrayList<>(notesAndMarks);
                                                        }
                                                        mixerFragment.saveState = saveState;
                                                        mixerFragment.downloadEnabled = downloadEnabled;
                                                        // Without a style: text size 12, light colors,
                                                        // unjustified text, line spacing 1 and the default
                                                        // font.
                                                        if (style == null) {
                                                                mixerFragment.textSize = 12;
                                                                mixerFragment.readerColors = ReaderColors.LIGHT;
                                                                mixerFragment.justified = false;
                                                                mixerFragment.lineSpacing = 1;
                                                                mixerFragment.font = Font.DEFAULT;
                                                        } else {
                                                                Font font;
                                                                // The style stores font and colors as ordinals; an
                                                                // out-of-range value, such as -1 or one past the
                                                                // last constant, falls back to DEFAULT or LIGHT
                                                                // instead of throwing.
                                                                if (style.getFont() >= 0 && style.getFont() < Font.values().length) {
                                                                        font = Font.values()[style.getFont()];
                                                                } else {
                                                                        font = Font.DEFAULT;
                                                                }
                                                                ReaderColors colors;
                                                                if (style.getReaderColor() >= 0 && style.getReaderColor() < ReaderColors.values().length) {
                                                                        colors = ReaderColors.values()[style.getReaderColor()];
                                                                } else {
                                                                        colors = ReaderColors.LIGHT;
                                                                }
                                                                mixerFragment.textSize = style.getTextSize();
                                                                mixerFragment.readerColors = colors;
                                                                // isJustified is an int flag; only 1 means
                                                                // justified.
                                                                mixerFragment.justified = style.isJustified() == 1;
                                                                mixerFragment.lineSpacing = style.getLineSpacing();
                                                                mixerFragment.font = font;
                                                        }

                                                        // fileId and statsListener go only to this fragment;
                                                        // the pdf fragment gets neither.
                                                        mixerFragment.fileId = fileId;
                                                        mixerFragment.title = title;
                                                        mixerFragment.cover = cover;
                                                        mixerFragment.position = position;
                                                        mixerFragment.percentageView = percentageView;
                                                        mixerFragment.readerListener = readerListener;
                                                        mixerFragment.statsListener = statsListener;
                                                        mixerFragment.toolbarController = toolbarController;
                                                        toolbarController.fragment = mixerFragment;
                                                        fragment = mixerFragment;
                                                        getSupportFragmentManager().beginTransaction()
                                                          .add(R.id.fragmentContainer, mixerFragment)
                                                          .commit();
                                                }
                                                fragment.refresh();
                                        }
                                }
                        }

                }
                // Registered with this activity as lifecycle owner, so the callback is removed
                // when the activity is destroyed.
                getOnBackPressedDispatcher().addCallback(
                        this, // lifecycle owner
                        new ReaderBackCallback(this));
        }
        /**
         * Only checks that <app data dir>/databases/dictionary.db exists; its size and contents
         * are not examined.
         */
        private static boolean isDictionaryExists(Context context) {
                File dbFolder = new File(context.getFilesDir().getParentFile(), "databases"); // The app's databases folder
                File dbFile = new File(dbFolder, "dictionary.db"); // Check if dictionary.db exists
                return dbFolder.exists() && dbFile.exists();
        }
        /**
         * Reapplies the flags from hideSystemUi each time the window gains focus; the keep-awake
         * flag is not touched here.
         */
        @Override
        public final void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
                if (hasFocus) {
                        getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        );
                }
        }
        /**
         * Logs and delegates; nothing is released here.
         */
        @Override
        protected final void onDestroy() {
                Log.i("ReaderActivity", "onDestroy: ReaderActivity destroyed");
                super.onDestroy();
        }
        /**
         * Logs only; no reader state is written to outState, so recreation relies on the fragments
         * the framework restores.
         */
        @Override
        protected final void onSaveInstanceState(Bundle outState) {
                Log.i("ReaderActivity", "onSaveInstanceState: need to override ");
                super.onSaveInstanceState(outState);
        }
        /**
         * onStart, onStop and onActivityResult only delegate to the superclass.
         */
        @Override
        public final void onStart() {
                super.onStart();
        }


        @Override
        public final void onStop() {
                super.onStop();
        }

        @Override
        public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
        }
        /**
         * Creates a new ReaderFragment on every call and copies the arguments into it;
         * percentageView arrives as a double, and the listeners come from the activity fields
         * rather than parameters.
         */
        public final void showReader(String bookPath, String bookKey, int bookId, String title, String cover, int position, List notes, double percentageView, int saveState, boolean downloadEnabled){
                ReaderFragment newFragment = new ReaderFragment();
                newFragment.bookPath = bookPath;
                newFragment.bookKey = bookKey;
                newFragment.bookId = bookId;
                newFragment.title = title;
                newFragment.cover = cover;
                newFragment.position = position;
                newFragment.percentageView = percentageView;
                newFragment.saveState = saveState;
                newFragment.downloadEnabled = downloadEnabled;
                readerFragment = newFragment;
                readerFragment.readerListener = readerListener;
                readerFragment.statsListener = statsListener;
                readerFragment.notesAndMarks = notes;
                // Adds and then shows in two transactions; an IllegalStateException from
                // committing, such as after the state has been saved, is swallowed, leaving
                // readerFragment set even if it was never added.
                try {
                        getSupportFragmentManager().beginTransaction()
                          .add(R.id.fragmentContainer, readerFragment)
                          .commit();
                        getSupportFragmentManager().beginTransaction().show(readerFragment).commit();
                } catch (IllegalStateException e) {
                        // ignored
                }
        }
        /**
         * readerFragment is assigned only in showReader, so this must follow a showReader call.
         */
        public final void hideReader(){
                getSupportFragmentManager().beginTransaction().hide(readerFragment).commit();
        }
        @Override
        public final boolean onKeyDown(int keyCode, KeyEvent event) {
                // Without a stored fragment every key gets default handling.
                if (fragment == null) {
                        return super.onKeyDown(keyCode, event);
                }
                switch (keyCode) {
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                        case KeyEvent.KEYCODE_VOLUME_UP:
                                // When the volume setting is on, volume keys are consumed here so
                                // the system volume does not change; otherwise they fall through.
                                if (Settings.getInstance(this).volumeUsed) {
                                        return true;
                                }
                                break;
                        case KeyEvent.KEYCODE_MENU:
                                // The menu key is always consumed while a fragment is stored.
                                return true;
                }
                return super.onKeyDown(keyCode, event);
        }
}
