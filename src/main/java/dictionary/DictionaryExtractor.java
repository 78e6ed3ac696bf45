/*
 * Copies the dictionary.db entry of a zip archive into the databases folder in the app's data
 * folder. The bytes go to dictionary.db.part first and are renamed to dictionary.db only after the
 * whole copy succeeds.
 */
package dictionary;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Puts the dictionary.db of a downloaded archive into the app's databases folder.
 */
public final class DictionaryExtractor {
    private DictionaryExtractor() {
    }

    /**
     * Writes to a temporary file first, so a broken archive leaves no dictionary.db behind.
     */
    public static void extract(Context context, File archive) throws IOException {
        // The databases folder sits beside files, in the parent of the app's files folder.
        File dbFolder = new File(context.getFilesDir().getParentFile(), "databases");
        dbFolder.mkdirs();
        File target = new File(dbFolder, "dictionary.db");
        File partial = new File(dbFolder, "dictionary.db.part");
        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry entry = zip.getEntry("dictionary.db");
            if (entry == null) {
                // A missing entry throws before any file is written.
                throw new IOException("no dictionary.db in the archive");
            }
            try (InputStream in = zip.getInputStream(entry); FileOutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int size;
                while ((size = in.read(buffer)) != -1) {
                    out.write(buffer, 0, size);
                }
            }
        }
        // renameTo signals failure by returning false, so that result is turned into an
        // IOException here.
        if (!partial.renameTo(target)) {
            throw new IOException("could not move " + partial + " to " + target);
        }
    }
}
