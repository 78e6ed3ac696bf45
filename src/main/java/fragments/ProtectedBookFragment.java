/*
 * Opens the file at bookPath itself rather than a cache copy, passing password through
 * PdfRenderer's LoadParams, and picks the opening page by a text search instead of the saved
 * position; paging, the menu and closing are inherited.
 */
package fragments;

import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.content.PdfPageTextContent;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * A password-protected PDF at bookPath, opened with its password; given a query, it opens on the
 * first page whose text holds it.
 */
public final class ProtectedBookFragment extends PdfReaderFragment {
    public String password;
    public String query;

    @Override
    protected PdfRenderer openRenderer() throws IOException {
        pdfFile = new File(bookPath);
        LoadParams params = new LoadParams.Builder().setPassword(password).build();
        return new PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY), params);
    }

    @Override
    protected int firstPage() {
        if (query == null || query.isEmpty()) {
            return 0;
        }
        // Pages are opened one at a time in order and matched case-sensitively with contains; a
        // null or empty query, or no match, opens page 0.
        for (int page = 0; page < renderer.getPageCount(); page++) {
            try (PdfRenderer.Page pdfPage = renderer.openPage(page)) {
                for (PdfPageTextContent content : pdfPage.getTextContents()) {
                    if (content.getText().contains(query)) {
                        return page;
                    }
                }
            }
        }
        return 0;
    }
}
