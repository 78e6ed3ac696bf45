/*
 * Copies the book's PDF into the app cache, opens a PdfRenderer on it in onCreateView and draws
 * the page at position into pageView at screen width. position is the shared state: firstPage
 * reads it, showPage changes it for each page it accepts, and onDestroy reports it to
 * readerListener after closing the renderer. The notes menu opens TabsActivity, and the offset it
 * returns is used as a page index. Subclasses change where the PDF comes from and which page opens
 * first by overriding openRenderer and firstPage.
 */
package fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import book.BookInfoReader;

import co.ixtara.reader.R;
import co.ixtara.reader.TabsActivity;
import co.ixtara.reader.api.ReaderListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ui.ToolbarController;

/**
 * Shows a PDF book, the book.pdf entry of its book file, a page at a time with Android's
 * PdfRenderer; a tap on the left or right half turns the page and shows or hides the toolbar.
 */
public class PdfReaderFragment extends BaseReaderFragment {
    /**
     * Request code of the notes screen, matched in onActivityResult.
     */
    public static final int REQUEST_NOTES = 3;

    public int bookId;
    public String bookPath;
    /**
     * Zero-based index of the page on screen; showPage changes it only for a page that exists.
     */
    public int position;
    public float percentageView;
    public List notesAndMarks = new ArrayList<>();
    public ReaderListener readerListener;
    public ToolbarController toolbarController;

    public File pdfFile;
    public PdfRenderer renderer;
    protected ImageView pageView;
    protected TextView pageNumber;

    public PdfReaderFragment() {
    }

    public PdfReaderFragment(int bookId, String bookPath) {
        this.bookId = bookId;
        this.bookPath = bookPath;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_reader, container, false);
        pageView = view.findViewById(R.id.pdf_page);
        pageNumber = view.findViewById(R.id.pdf_page_number);
        // Acts on ACTION_UP only: an x past half the width goes forward, otherwise back, e.g. with
        // width 1080 a tap at x 700 passes 540 and asks for position + 1. The toolbar toggles even
        // when showPage refuses a page past either end. Returning true claims the gesture from
        // ACTION_DOWN on, which ACTION_UP needs in order to reach this listener.
        pageView.setOnTouchListener((v, event) -> {
            if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                showPage(event.getX() > v.getWidth() / 2f ? position + 1 : position - 1);
                if (toolbarController != null) {
                    toolbarController.toggle();
                }
            }
            return true;
        });
        // The renderer is assigned before firstPage runs because the protected subclass reads it
        // there; an IOException or RuntimeException from either step puts the error text in the
        // page label, and a failed open leaves renderer null so later showPage calls return at
        // once.
        try {
            renderer = openRenderer();
            showPage(firstPage());
        } catch (IOException | RuntimeException e) {
            pageNumber.setText(R.string.error);
        }
        return view;
    }

    /**
     * Copies the book's PDF out of the book file and opens it.
     */
    protected PdfRenderer openRenderer() throws IOException {
        // One cache file per bookId, overwritten on every open.
        pdfFile = new File(requireContext().getCacheDir(), "pdf/" + bookId + ".pdf");
        pdfFile.getParentFile().mkdirs();
        byte[] pdf = BookInfoReader.readEntry(bookPath, "book.pdf");
        // A book file without a book.pdf entry ends in the error label set by onCreateView.
        if (pdf == null) {
            throw new IOException("no book.pdf in " + bookPath);
        }
        try (FileOutputStream out = new FileOutputStream(pdfFile)) {
            out.write(pdf);
        }
        // The stream above is closed by now, so the renderer reads the complete copy.
        return new PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    protected int firstPage() {
        return position;
    }

    public void showPage(int page) {
        if (renderer == null || page < 0 || page >= renderer.getPageCount()) {
            return;
        }
        position = page;
        // The page is closed before the method goes on because PdfRenderer allows only one open
        // page at a time. The bitmap is screen-wide with the page's ratio kept: 1080 pixels across
        // a 612 by 792 page gives 1080 * 792 / 612 = 1397 rows in integer division.
        try (PdfRenderer.Page pdfPage = renderer.openPage(page)) {
            int width = Math.max(1, getResources().getDisplayMetrics().widthPixels);
            Bitmap bitmap = Bitmap.createBitmap(width, width * pdfPage.getHeight() / pdfPage.getWidth(), Bitmap.Config.ARGB_8888);
            // A new ARGB_8888 bitmap is transparent and render draws onto it, so it is filled
            // white first as the page background.
            bitmap.eraseColor(Color.WHITE);
            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pageView.setImageBitmap(bitmap);
        }
        // Shown one-based: page 0 of 12 reads 1 / 12.
        pageNumber.setText((page + 1) + " / " + renderer.getPageCount());
    }

    @Override
    public void refresh() {
        if (pageView != null) {
            showPage(position);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.add(0, R.id.menu_notes, 0, R.string.notes_and_marks);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() != R.id.menu_notes) {
            return super.onOptionsItemSelected(item);
        }
        Intent intent = new Intent(requireContext(), TabsActivity.class);
        intent.putExtra("path", bookPath);
        intent.putExtra("notes", new ArrayList<>(notesAndMarks));
        startActivityForResult(intent, REQUEST_NOTES);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NOTES && resultCode == Activity.RESULT_OK && data != null) {
            // Without the extra the page stays put; an offset outside the page range is ignored by
            // showPage.
            showPage(data.getIntExtra("offset", position));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (renderer != null) {
            renderer.close();
        }
        if (readerListener != null) {
            readerListener.onReaderClosed(position);
        }
    }
}
