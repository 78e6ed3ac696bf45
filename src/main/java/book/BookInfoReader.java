package book;

import co.ixtara.reader.api.IxtaraFileInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the book file, a zip holding info.json (IxtaraFileInfo's keys), chapters.json (one object
 * per chapter: title, offset, startPage, pageCount, duration) and, per 1-based chapter n, its text
 * at entryName(n) and its spans at entryName(n) + ".spans". The details of recently read books
 * are kept in an LRU cache of maxCacheSize entries.
 */
public final class BookInfoReader {
    public static int maxCacheSize = 16;

    private static final Map<String, IxtaraFileInfo> cache =
            new LinkedHashMap<String, IxtaraFileInfo>(0, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, IxtaraFileInfo> eldest) {
                    return size() > maxCacheSize;
                }
            };
    private static String preparedBookId;

    private BookInfoReader() {
    }

    /**
     * The book's details, from the cache when it holds them; null when the file can't be read.
     */
    public static synchronized IxtaraFileInfo getInfo(String path) {
        IxtaraFileInfo info = cache.get(path);
        if (info == null) {
            info = readInfo(path);
            if (info != null) {
                cache.put(path, info);
            }
        }
        return info;
    }

    /**
     * Starts reading a book: when another book was read before, cached details are dropped, so a
     * book saved again under its id is read anew.
     */
    public static synchronized void prepare(String bookId) {
        if (!bookId.equals(preparedBookId)) {
            cache.clear();
            preparedBookId = bookId;
        }
    }

    public static IxtaraFileInfo readInfo(String path) {
        byte[] bytes = readEntry(path, "info.json");
        try {
            return bytes == null ? null : new IxtaraFileInfo(new JSONObject(new String(bytes, "utf8")));
        } catch (Exception e) {
            return null;
        }
    }

    public static Chapter[] readChapters(String path) {
        byte[] bytes = readEntry(path, "chapters.json");
        try {
            JSONArray array = new JSONArray(new String(bytes, "utf8"));
            Chapter[] chapters = new Chapter[array.length()];
            for (int i = 0; i < chapters.length; i++) {
                JSONObject row = array.getJSONObject(i);
                chapters[i] = new Chapter(row.optInt("offset"), row.optInt("startPage"),
                        row.optInt("pageCount"), row.optInt("duration"), row.optString("title"));
            }
            return chapters;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The character offset at which each chapter starts, or null when the file has no chapters.
     */
    public static int[] getChapters(String path) {
        Chapter[] chapters = readChapters(path);
        if (chapters == null) {
            return null;
        }
        int[] offsets = new int[chapters.length];
        for (int i = 0; i < chapters.length; i++) {
            offsets[i] = chapters[i].offset;
        }
        return offsets;
    }

    public static String readText(int chapterNo, String path) {
        byte[] bytes = readEntry(path, entryName(chapterNo));
        try {
            return bytes == null ? null : new String(bytes, "utf8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String entryName(int chapterNo) {
        return "chapters/" + chapterNo;
    }

    /**
     * Reads one entry of the book file whole; null when the file or the entry is missing.
     */
    public static byte[] readEntry(String path, String name) {
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry entry = zip.getEntry(name);
            return entry == null ? null : readStream(zip.getInputStream(entry));
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readBytes(InputStream stream) throws IOException {
        return readStream(stream);
    }

    public static byte[] readStream(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int size;
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }
            return out.toByteArray();
        }
    }
}
