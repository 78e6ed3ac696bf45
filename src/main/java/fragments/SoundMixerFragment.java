/*
 * onCreateView wires the pager, seek bar, font panel and font spinner, then posts the first load.
 * load stores the previous snapshot and the book page to aim at and restarts loader 0, whose
 * onCreateLoader builds a BookLoader sized to the pager. onLoadFinished copies the loader's
 * snapshot, picks the pager page from the kept chapter place or the requested book page, resets
 * adapter and bars, and loads again while chapters are still missing. onPageShown feeds each shown
 * page to position, the session tracker, the progress bar and the seek bar. Font changes pass
 * through applyChanges and refresh, which keep the place and lay out again; the notes screen
 * returns an offset for goToOffset.
 */
package fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.text.LineBreaker;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager2.widget.ViewPager2;

import app.dialogs.MixerDialog;
import app.dialogs.PageFlipDialog;
import app.dialogs.PageFlipListener;
import app.dialogs.PagesOptionsDialog;

import book.BookSnapshot;
import book.Chapter;

import co.ixtara.reader.R;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.api.Font;
import co.ixtara.reader.api.NotesAndMarks;
import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.ReaderColors;
import co.ixtara.reader.api.ReaderListener;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.StatsSessionListener;
import co.ixtara.reader.widgets.FontSpinner;
import co.ixtara.reader.widgets.ProgressSeekbar;
import co.ixtara.reader.widgets.ReaderProgressBar;

import java.util.ArrayList;

import paging.Page;
import paging.PageLayout;
import paging.SpanStyle;

import reader.ReadingSessionTracker;
import reader.Settings;
import reader.loader.BookLoader;

import reading.NotesStore;

import ui.ToolbarController;
import ui.adapters.DropDownArrayAdapter;
import ui.adapters.ReaderPagerAdapter;

/**
 * The text reader: BookLoader lays the book out into pages that a ViewPager2 shows, with the
 * progress bar and seek bar under them, the font panel and the reader's menu.
 */
public class SoundMixerFragment extends BaseReaderFragment
        implements LoaderManager.LoaderCallbacks<Object>, PageFlipListener {
    /**
     * Request code of the notes and contents screen, matched in onActivityResult.
     */
    public static final int REQUEST_TABS = 1;

    public String bookPath;
    public String bookKey;
    public int bookId;
    /**
     * Replaced in onCreate by the notes saved for bookId when NotesStore finds any; otherwise
     * stays empty.
     */
    public ArrayList<NotesAndMarks> notesAndMarks = new ArrayList<>();
    public int saveState;
    public boolean downloadEnabled;
    /**
     * Text size in sp, converted to pixels in onCreateLoader; it only follows fontSize when
     * applyChanges runs.
     */
    public int textSize;
    public ReaderColors readerColors;
    public boolean justified;
    /**
     * Index into the font's line spacing multipliers, clamped in lineSpacingMultiplier.
     */
    public int lineSpacing;
    public Font font;
    public int fileId;
    public String title;
    public String cover;
    /**
     * A book page counted from the chapters' start pages, not a pager index: it aims the first
     * load, changes on each shown page and is reported on destroy.
     */
    public int position;
    public float percentageView;
    public ReaderListener readerListener;
    public StatsSessionListener statsListener;
    public ToolbarController toolbarController;

    /**
     * Null until the first load finishes, and every place-finding method reads it.
     */
    public BookSnapshot snapshot;
    public ViewPager2 pager;
    public ReaderPagerAdapter adapter;
    public ReaderProgressBar progressBar;
    public ProgressSeekbar seekbar;
    public View fontPanelView;
    public TextView sizeLabel;
    /**
     * The font panel's size, kept between 10 and 34 in steps of 2, copied into textSize by
     * applyChanges.
     */
    public int fontSize;
    public int lastFontSize;
    public int selectedIndex;
    public boolean dirty;

    /**
     * Snapshot handed to the next BookLoader; null on the first load and when goToOffset reloads.
     */
    private BookSnapshot previous;
    /**
     * Book page the load aims at, used when no chapter place applies.
     */
    private int loadPosition;
    /**
     * The chapter and chapter text position to show once a load finishes: the page shown before,
     * so a new layout keeps the place, unless a place was asked for (placeAsked).
     */
    private int placeChapter;
    /**
     * placeChar counts from the chapter's text start; placeChapter is one-based, and its initial 0
     * makes a load fall back to loadPosition.
     */
    private int placeChar;
    /**
     * Set by goToOffset so the next onLoadFinished keeps that place instead of taking it from the
     * current page.
     */
    private boolean placeAsked;
    /**
     * Set by the first finished load before the first onPageShown that passes the snapshot check,
     * which relies on it.
     */
    private ReadingSessionTracker tracker;

    public SoundMixerFragment() {
    }

    public SoundMixerFragment(String bookPath, String bookKey, int bookId) {
        this.bookPath = bookPath;
        this.bookKey = bookKey;
        this.bookId = bookId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Notes are loaded before any view exists, from the file NotesStore names for bookId.
        ArrayList<NotesAndMarks> saved = NotesStore.load(NotesStore.notesFile(requireContext(), bookId));
        if (saved != null) {
            notesAndMarks = saved;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reader, container, false);
        // readerColors and font are used without null checks here, so they must be set before the
        // view is created.
        view.setBackgroundColor(readerColors.getBackgroundColor());
        pager = view.findViewById(R.id.pager);
        adapter = new ReaderPagerAdapter(requireActivity());
        adapter.mixerFragment = this;
        adapter.font = font;
        adapter.textSize = textSize;
        adapter.colors = readerColors;
        pager.setAdapter(adapter);
        // Swipes reach onPageShown, which ignores pages until a snapshot exists.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int page) {
                onPageShown(page);
            }
        });
        applyAnimation();
        progressBar = view.findViewById(R.id.reader_progress);
        progressBar.setColors(readerColors);
        progressBar.setShowProgress(Settings.getInstance(requireContext()).progressBarEnabled);
        seekbar = view.findViewById(R.id.page_seekbar);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                pager.setCurrentItem(bar.getProgress(), false);
            }
        });
        fontPanelView = view.findViewById(R.id.font_panel);
        sizeLabel = view.findViewById(R.id.size_label);
        adapter.sampleText = view.findViewById(R.id.sample_text);
        // The panel starts at the current text size.
        fontSize = lastFontSize = textSize;
        sizeLabel.setText(String.valueOf(fontSize));
        adapter.sampleText.setTextSize(fontSize);
        view.findViewById(R.id.font_smaller).setOnClickListener(v -> changeFontSize(-2));
        view.findViewById(R.id.font_larger).setOnClickListener(v -> changeFontSize(2));
        FontSpinner spinner = view.findViewById(R.id.font_spinner);
        ArrayList<String> names = new ArrayList<>();
        for (Font each : Font.values()) {
            names.add(each.getName());
        }
        spinner.setAdapter(new DropDownArrayAdapter(requireContext(), names));
        spinner.setSelection(font.ordinal());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int index, long id) {
                // The comparison keeps a selection of the current font, such as the one
                // setSelection above may report, from laying the book out again.
                if (Font.values()[index] != font) {
                    font = Font.values()[index];
                    applyChanges();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Deferred with post because onCreateLoader sizes pages from the pager's width and height,
        // which are 0 while onCreateView runs.
        pager.post(() -> load(null, position));
        return view;
    }

    private void changeFontSize(int step) {
        int size = fontSize + step;
        // Out-of-range steps change nothing: at 34, +2 gives 36 and is dropped; each accepted step
        // lays the book out again.
        if (size >= 10 && size <= 34) {
            fontSize = size;
            sizeLabel.setText(String.valueOf(size));
            adapter.sampleText.setTextSize(size);
            applyChanges();
        }
    }

    /**
     * Lays the book out again in the font panel's size and font, keeping the place.
     */
    public void applyChanges() {
        textSize = fontSize;
        adapter.textSize = fontSize;
        adapter.font = font;
        dirty = false;
        refresh();
    }

    @Override
    public void refresh() {
        if (pager == null || snapshot == null) {
            return;
        }
        // keepPlace records the chapter and text position of the current page, the load aims at
        // that chapter's start page, and the current snapshot goes to the loader as previous.
        keepPlace(pager.getCurrentItem());
        load(snapshot, snapshot.chapters[placeChapter - 1].startPage);
    }

    /**
     * Pauses page turns while a pinch runs.
     */
    public void setActive(boolean active) {
        if (pager != null) {
            pager.setUserInputEnabled(active);
        }
    }

    /**
     * Styles a TextView with the typeface, size, line spacing and justification that
     * onCreateLoader passes to SpanStyle, plus the reader's text colour.
     */
    public void applyStyle(TextView view) {
        view.setTypeface(font.getTypeface());
        view.setTextSize(textSize);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(0, lineSpacingMultiplier());
        view.setTextColor(readerColors.getForegroundColor());
        view.setJustificationMode(justified ? LineBreaker.JUSTIFICATION_MODE_INTER_WORD : LineBreaker.JUSTIFICATION_MODE_NONE);
    }

    private float lineSpacingMultiplier() {
        float[] multipliers = font.getLineSpaceMultiplier();
        // Clamped to the array: with three multipliers, lineSpacing 5 uses index 2 and -1 uses
        // index 0.
        return multipliers[Math.max(0, Math.min(lineSpacing, multipliers.length - 1))];
    }

    private void load(BookSnapshot previous, int position) {
        // Both fields must be set before restartLoader, since onCreateLoader reads them;
        // restarting loader 0 replaces any load still running.
        this.previous = previous;
        this.loadPosition = position;
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // The page area is the pager less padding on each side, e.g. 1080 wide with 48 padding
        // leaves 984.
        int padding = getResources().getDimensionPixelSize(R.dimen.page_padding);
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());
        SpanStyle style = new SpanStyle(size, font.getTypeface(), 1f, lineSpacingMultiplier(), justified,
                pager.getWidth() - 2 * padding, pager.getHeight() - 2 * padding);
        return new BookLoader(requireActivity(), previous, bookPath, loadPosition, style,
                new PageLayout(font.getTypeface()), String.valueOf(bookId));
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
        // A null result changes nothing on screen.
        if (data == null) {
            return;
        }
        boolean first = snapshot == null;
        // The place is taken before snapshot is replaced, as keepPlace reads the old pages; it is
        // skipped when goToOffset asked for a place.
        if (!first && !placeAsked) {
            keepPlace(pager.getCurrentItem());
        }
        placeAsked = false;
        // A copy: the loader goes on filling its own snapshot in the background.
        snapshot = new BookSnapshot((BookSnapshot) data);
        int page;
        // The kept text position wins when its chapter is laid out; otherwise the requested book
        // page is used.
        if (placeChapter > 0 && snapshot.pages.slots[placeChapter - 1] != null) {
            page = pageOf(placeChapter, placeChar);
        } else {
            page = pageOf(loadPosition);
        }
        // Only the first load starts the tracker session, at the book offset of the opening page,
        // and rebuilds the menu so the listen item can appear.
        if (first) {
            tracker = ReadingSessionTracker.getInstance(requireContext().getApplicationContext());
            tracker.totalPages = adapter.columnCount;
            tracker.session = tracker.startSession(bookId, fileId, offsetOf(page));
            requireActivity().invalidateOptionsMenu();
        }
        // The adapter is marked ready, its generation raised and its fragment list cleared before
        // notifyDataSetChanged, so the pager rebuilds against the new snapshot.
        adapter.ready = true;
        adapter.generation++;
        adapter.fragments.clear();
        adapter.notifyDataSetChanged();
        // The maximum is the last pager index but at least 1, so a one-page book still gets a
        // usable bar.
        seekbar.setMax(Math.max(1, snapshot.pages.count - 1));
        progressBar.setChapters(snapshot.chapters);
        progressBar.setTotal(Math.max(1, snapshot.info.length));
        pager.setCurrentItem(page, false);
        // Called directly because the pager does not report a selection when the page index is
        // unchanged.
        onPageShown(page);
        // While a chapter slot is still missing the same loader runs again, and each round returns
        // here keeping the place.
        if (snapshot.pages.nextMissing() != -1) {
            loader.forceLoad();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Object> loader) {
    }

    private void keepPlace(int page) {
        // A one-element array serves as an out parameter: pageAt returns the chapter's Page and
        // writes the page within that chapter.
        int[] pageInChapter = new int[1];
        Page chapter = snapshot.pages.pageAt(page, pageInChapter);
        placeChapter = chapter.chapterNo;
        placeChar = chapter.pageStart(pageInChapter[0]);
    }

    /**
     * The pager position of a book page, counted from the chapters' start pages; a chapter laid
     * out into more pages than its pageCount spreads its book pages over them.
     */
    private int pageOf(int bookPage) {
        // A positive book page picks the last chapter whose startPage is not past it; 0 or less
        // uses info.startChapter, at least 1. A chapter not laid out gives pager page 0. Rounding
        // up scales into laid pages: startPage 10, pageCount 4, 6 laid pages and book page 12 give
        // (2 * 6 + 3) / 4 = 3, and onPageShown maps 3 back to 10 + 3 * 4 / 6 = 12.
        Chapter[] chapters = snapshot.chapters;
        int index = 0;
        if (bookPage > 0) {
            while (index + 1 < chapters.length && chapters[index + 1].startPage <= bookPage) index++;
        } else {
            index = Math.max(snapshot.info.startChapter, 1) - 1;
        }
        if (snapshot.pages.slots[index] == null) {
            return 0;
        }
        int bookPages = Math.max(1, chapters[index].pageCount);
        int span = Math.max(bookPages, snapshot.pages.slots[index].pageCount());
        return snapshot.pages.locate(index, ((bookPage - chapters[index].startPage) * span + bookPages - 1) / bookPages);
    }

    /**
     * The pager position of the page holding a chapter text position.
     */
    private int pageOf(int chapterNo, int charPosition) {
        Page chapter = snapshot.pages.slots[chapterNo - 1];
        int page = 0;
        while (page + 1 < chapter.pageCount() && chapter.pageStart(page + 1) <= charPosition) page++;
        return snapshot.pages.locate(chapterNo - 1, page);
    }

    /**
     * The book offset at which a pager position's page starts.
     */
    private int offsetOf(int page) {
        int[] pageInChapter = new int[1];
        Page chapter = snapshot.pages.pageAt(page, pageInChapter);
        // The chapter's book offset plus where the page starts in the chapter text.
        return snapshot.chapters[chapter.chapterNo - 1].offset + chapter.pageStart(pageInChapter[0]);
    }

    /**
     * Opens the page holding a book offset, as the notes and contents screen asks.
     */
    public void goToOffset(int offset) {
        // Picks the last chapter whose offset is not past the given one: offsets 0, 5000 and 12000
        // with 6200 give chapter 2 at text position 1200. A laid-out chapter is shown at once;
        // otherwise the book is loaded again from that chapter's start with no previous snapshot.
        // snapshot must be set.
        Chapter[] chapters = snapshot.chapters;
        int index = 0;
        while (index + 1 < chapters.length && chapters[index + 1].offset <= offset) index++;
        placeChapter = index + 1;
        placeChar = offset - chapters[index].offset;
        if (snapshot.pages.slots[index] != null) {
            pager.setCurrentItem(pageOf(placeChapter, placeChar), false);
        } else {
            placeAsked = true;
            load(null, chapters[index].startPage);
        }
    }

    private void onPageShown(int page) {
        // Ignored until a snapshot exists and for indexes past its page count.
        if (snapshot == null || page >= snapshot.pages.count) {
            return;
        }
        selectedIndex = page;
        int[] pageInChapter = new int[1];
        Page chapter = snapshot.pages.pageAt(page, pageInChapter);
        int offset = offsetOf(page);
        Chapter shown = snapshot.chapters[chapter.chapterNo - 1];
        // A chapter laid out into more pages than its pageCount reports them scaled into its own
        // book pages, so the position reopens in this chapter (pageOf scales it back).
        int bookPages = Math.max(1, shown.pageCount);
        position = shown.startPage + pageInChapter[0] * bookPages / Math.max(bookPages, chapter.pageCount());
        // Records the page's text length under its book offset and marks the pager page read; a
        // repeat visit puts the same keys again.
        tracker.offsetsRead.put(offset, chapter.pageEnd(pageInChapter[0]) - chapter.pageStart(pageInChapter[0]));
        tracker.pagesRead.put(page, 1);
        progressBar.setPosition(offset);
        progressBar.invalidate();
        seekbar.setProgress(page);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.reader_menu, menu);
        // The listen item shows only once a snapshot with audio sync exists; the first load's
        // invalidateOptionsMenu brings this here again.
        menu.findItem(R.id.menu_listen).setVisible(snapshot != null && snapshot.info.hasAudioSync);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_notes) {
            Intent intent = new Intent(requireContext(), TabsActivity.class);
            intent.putExtra("path", bookPath);
            intent.putExtra("notes", notesAndMarks);
            intent.putExtra("needsConversion", true);
            startActivityForResult(intent, REQUEST_TABS);
        } else if (id == R.id.menu_font) {
            fontPanelView.setVisibility(fontPanelView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.menu_sounds) {
            new MixerDialog().show(requireActivity().getSupportFragmentManager(), "mixer");
        } else if (id == R.id.menu_page_flip) {
            PageFlipDialog dialog = new PageFlipDialog();
            dialog.listener = this;
            dialog.show(requireActivity().getSupportFragmentManager(), "page_flip");
        } else if (id == R.id.menu_listen) {
            // Starts this book's audio from 0 milliseconds in the shared service.
            ReaderManager.getInstance().getAudioSyncService().play(bookId, bookPath, title, 0);
        } else if (id == R.id.menu_pages_options) {
            new PagesOptionsDialog().show(requireActivity().getSupportFragmentManager(), "pages_options");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // goToOffset reads the snapshot, hence the null check; a missing offset means 0.
        if (requestCode == REQUEST_TABS && resultCode == Activity.RESULT_OK && data != null && snapshot != null) {
            goToOffset(data.getIntExtra("offset", 0));
        }
    }

    @Override
    public void onPageSelected(int animationIndex) {
        Settings.getInstance(requireContext()).setAnimation(animationIndex);
        applyAnimation();
    }

    /**
     * Page turns in the chosen animation: 0 slides plainly, the others fade, zoom, turn or
     * parallax, more strongly in each later round of four.
     */
    private void applyAnimation() {
        // strength rises by one every four animations through integer division: 1 to 4 give 1, 5
        // to 8 give 2. animation % 4 picks fade, scale, rotation or, for multiples of 4, parallax;
        // 0 sets no transformer. With strength 2 at offset 0.3 the distance is 0.6, so a scaled
        // page is 0.7 of its size; parallax with strength 1 and width 1080 at offset 0.5 shifts
        // the page by -270.
        int animation = Settings.getInstance(requireContext()).animation;
        float strength = 1 + (animation - 1) / 4;
        pager.setPageTransformer(animation == 0 ? null : (page, offset) -> {
            float distance = Math.min(1, Math.abs(offset) * strength);
            switch (animation % 4) {
                case 1:
                    page.setAlpha(1 - distance);
                    break;
                case 2:
                    page.setScaleX(1 - distance / 2);
                    page.setScaleY(1 - distance / 2);
                    break;
                case 3:
                    page.setRotationY(-30 * strength * offset);
                    break;
                default:
                    page.setTranslationX(-offset * page.getWidth() / (1 + strength));
                    break;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tracker exists only if a load finished; its session ends before being sent to the
        // app.
        if (tracker != null) {
            tracker.endSession();
            ReaderBuilder.sendSessionToApp(tracker.context, statsListener);
        }
        if (readerListener != null) {
            readerListener.onReaderClosed(position);
        }
    }
}
