/*
 * Models a sound pack stored in a directory whose info.json lists track ids, display names and two
 * arrays of rows, relax and focus, each row an object of integer values. The constructor parses
 * that file into public arrays and throws on any problem. isValid runs the same array lookups,
 * also checks that every track has images/<id>.png and ogg/<id>.ogg, and returns false instead of
 * throwing. decodeImage loads a track's image downsampled for a requested size, and extractZip
 * unpacks an archive into a pack directory. readFileContent is the shared reader for info.json,
 * and sneakyThrow lets methods rethrow checked exceptions unchanged.
 */
package ambient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AmbientPack {

    /**
     * One map per entry of the relax array, in the same order, mapping each key of that row to its
     * integer value; focusMaps is built the same way from focus.
     */
    public final Map[] relaxMaps;
    public final Map[] focusMaps;
    /**
     * Filled from names and tracks independently; nothing here checks that the two arrays have the
     * same length.
     */
    public final String[] names;
    public final String[] tracks;
    /**
     * Pack root that decodeImage resolves image paths against.
     */
    public final File directory;

    /**
     * Any failure, such as a missing info.json, a missing array or a row value that getInt cannot
     * turn into an int, leaves as the original exception through sneakyThrow, so no object is
     * returned.
     */
    public AmbientPack(File dir) {
        try {
            directory = dir;

            File json = new File(directory, "info.json");

            String rawData = readFileContent(json);

            JSONObject jObject = new JSONObject(rawData);
            JSONArray jArray = jObject.getJSONArray("tracks");
            tracks = new String[jArray.length()];
            for (int i = 0; i < tracks.length; i++) {
                tracks[i] = jArray.getString(i);
            }

            jArray = jObject.getJSONArray("names");
            names = new String[jArray.length()];
            for (int i = 0; i < names.length; i++) {
                names[i] = jArray.getString(i);
            }

            JSONArray relaxArray = jObject.getJSONArray("relax");
            relaxMaps = new Map[relaxArray.length()];

            for (int i = 0; i < relaxArray.length(); i++) {
                JSONObject row = relaxArray.getJSONObject(i);
                // Capacity 3 only sizes the initial table; a row with more keys still grows the
                // map, and each map holds exactly the keys present in its row.
                relaxMaps[i] = new HashMap(3);

                Iterator jObjectKeys = row.keys();
                while (jObjectKeys.hasNext()) {
                    String key = (String) jObjectKeys.next();
                    relaxMaps[i].put(key, row.getInt(key));
                }
            }

            JSONArray focusArray = jObject.getJSONArray("focus");
            focusMaps = new Map[focusArray.length()];

            for (int i = 0; i < focusArray.length(); i++) {
                JSONObject row = focusArray.getJSONObject(i);
                focusMaps[i] = new HashMap(3);

                Iterator jObjectKeys = row.keys();
                while (jObjectKeys.hasNext()) {
                    String key = (String) jObjectKeys.next();
                    focusMaps[i].put(key, row.getInt(key));
                }
            }
        } catch (Throwable t) {
            // sneakyThrow never returns; writing throw lets the compiler treat this path as
            // ending, which the final fields need.
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns true only when info.json parses, tracks, names, focus and relax are all present
     * non-empty arrays, and each track id has both files; any exception, including a missing
     * info.json, yields false. Row values are not checked, so the constructor can still fail on a
     * pack accepted here.
     */
    public static boolean isValid(File directory) {
        try {
            File json = new File(directory, "info.json");

            String rawData = readFileContent(json);

            JSONObject jObject;
            JSONArray jArray;

            try {
                // Each of the four blocks parses rawData again; the object from the relax block is
                // the one read again below for the track list.
                jObject = new JSONObject(rawData);
                jArray = jObject.getJSONArray("tracks");
                if(jArray.length() == 0)
                    return false;
            } catch (JSONException e) {
                return false;
            }
            try {
                jObject = new JSONObject(rawData);
                jArray = jObject.getJSONArray("names");
                if(jArray.length() == 0)
                    return false;
            } catch (JSONException e) {
                return false;
            }
            try {
                jObject = new JSONObject(rawData);
                jArray = jObject.getJSONArray("focus");
                if(jArray.length() == 0)
                    return false;
            } catch (JSONException e) {
                return false;
            }
            try {
                jObject = new JSONObject(rawData);
                jArray = jObject.getJSONArray("relax");
                if(jArray.length() == 0)
                    return false;
            } catch (JSONException e) {
                return false;
            }

            try {
                JSONArray tracksArray = jObject.getJSONArray("tracks");

                // Example: a track id rain needs <dir>/images/rain.png and <dir>/ogg/rain.ogg; the
                // first missing file ends the check with false.
                for (int i = 0; i < tracksArray.length(); i++) {
                    String row = tracksArray.getString(i);
                    String pathImg = String.format(directory.getAbsolutePath()+"/images/%s.png", row);
                    if(!new File(pathImg).exists()) {
                        return false;
                    }
                    String pathOgg = String.format(directory.getAbsolutePath()+"/ogg/%s.ogg", row);
                    if(!new File(pathOgg).exists()) {
                        return false;
                    }
                }
            } catch (JSONException e) {
                return false;
            }

            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Decodes in two passes, first reading only the image size, then decoding with a power-of-two
     * inSampleSize chosen from a third of each dimension. Failures are rethrown unchanged; a file
     * BitmapFactory cannot decode gives null.
     */
    public final Bitmap decodeImage(String trackName, int reqWidth, int reqHeight) {
        try {
            String path = String.format(directory.getAbsolutePath()+"/images/%s.png", trackName);

            // First decode with inJustDecodeBounds=true to check dimensions
            InputStream is = new FileInputStream(new File(path));

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);

            // The bounds pass consumes the stream, so a second stream on the same file is opened
            // for the real decode.
            is.close();

            is = new FileInputStream(new File(path));

            // Calculate inSampleSize
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            // An image no larger than the request in either dimension keeps inSampleSize 1.
            if (height > reqHeight || width > reqWidth) {

                final int thirdHeight = height / 3;
                // Example: a 3000x2000 image with a 200x200 request gives thirds 1000 and 666; the
                // loop doubles while both divided thirds exceed the request, going 1, 2, 4, and
                // stops since 666/4 is 166, so the decode is about 750x500.
                final int thirdWidth = width / 3;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // a third of the height and width larger than the requested height and width.
                while ((thirdHeight / inSampleSize) > reqHeight
                        && (thirdWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }

            // Decode bitmap with inSampleSize set
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            // ALPHA_8 keeps only the alpha channel at one byte per pixel, so the PNG's color data
            // is dropped.
            options.inPreferredConfig = Bitmap.Config.ALPHA_8;
            options.inDither = true;

            Bitmap bmp = BitmapFactory.decodeStream(is, null, options);

            is.close();

            return bmp;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the whole file into memory through a 4 KB buffer and decodes it as UTF-8; an empty
     * file gives an empty string, which JSONObject then rejects.
     */
    private static String readFileContent(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        int size;
        final byte[] buf = new byte[1024 * 4];

        ByteArrayOutputStream byteArr = new ByteArrayOutputStream();

        while((size = is.read(buf)) != -1) {
            byteArr.write(buf, 0, size);
        }

        byteArr.close();
        final byte[] bytes = byteArr.toByteArray();

        String content = new String(bytes, "utf8");

        is.close();

        return content;
    }

    /**
     * Extracts every entry under directory, making any folder an entry's path needs. Errors are
     * printed and swallowed, so extraction can stop partway. Closing the zip stream, which happens
     * on an error too, also closes zipPath.
     */
    public static void extractZip(File directory, FileInputStream zipPath) {
        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(zipPath))) {
            ZipEntry zipEntry = null;
            int size;
            byte[] buffer = new byte[1024];
            if(!directory.exists())
                directory.mkdirs();
            // The trailing separator makes the prefix test match whole path components: with
            // directory /data/pack, an entry ../pack2/a resolves to /data/pack2/a, which lacks the
            // /data/pack/ prefix and is skipped.
            String targetPath = directory.getCanonicalPath() + File.separator;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String name = zipEntry.getName();
                File target = new File(directory, name);
                // Skip entries that would be written outside the target directory
                if (!target.getCanonicalPath().startsWith(targetPath)) {
                    continue;
                }
                // Directory entries only create folders; no bytes are read for them.
                if (zipEntry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // The target lies under directory, so it has a parent; an existing file at target
                // is overwritten by the stream below.
                target.getParentFile().mkdirs();
                try (FileOutputStream fileOutputStream = new FileOutputStream(target)) {
                    // read on the zip stream returns -1 at the end of the current entry, not of
                    // the archive, so each loop copies exactly one entry.
                    while ((size = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, size);
                    }
                }
                zipInputStream.closeEntry();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the cast is unchecked and the
        // original throwable, checked or not, leaves as it is; the RuntimeException return type
        // lets callers write throw sneakyThrow(t) to end their path.
        throw (T) thrown;
    }
}
