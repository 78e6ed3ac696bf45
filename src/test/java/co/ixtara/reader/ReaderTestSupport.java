package co.ixtara.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import co.ixtara.reader.api.ReaderBuilder;
import co.ixtara.reader.api.ReaderManager;
import co.ixtara.reader.api.SaveBookManager;
import co.ixtara.reader.service.AmbientSoundService;
import co.ixtara.reader.service.AudioPlayerService;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host app's part for the tests and the example: starts the library's services, makes
 * and saves books in the README's format and opens them as ReaderBuilder does.
 */
public final class ReaderTestSupport {
    public static final String CHAPTER_1 = "The harbour was quiet before dawn. Boats rocked slowly "
            + "against the old stone pier while the lighthouse turned its patient beam.";
    public static final String CHAPTER_2 = "By noon the market square was full of voices, fruit, "
            + "and the smell of fresh bread from the baker on the corner.";

    private ReaderTestSupport() {
    }

    /**
     * Clears the library's singletons, which outlive one test in the same JVM.
     */
    public static void reset() throws Exception {
        for (String name : new String[]{"co.ixtara.reader.api.ReaderManager", "reader.Settings", "font.FontManager",
                "reader.ReadingSessionTracker", "reader.MiniPlayerUi", "reader.MiniPlayer", "database.ReaderDatabase"}) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        book.BookInfoReader.prepare("reset " + System.nanoTime());
        // Robolectric drops the main looper's messages after each test, so an event still queued
        // there would leave the old bus waiting for it and delivering no later one.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /**
     * Initializes ReaderManager. Robolectric binds no service and creates no content provider, so
     * the real services are created here and their binders registered for the bind intents, and
     * Picasso's provider, which gives Picasso.get() its context, is created as Android would.
     */
    public static Application initReader() throws Exception {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, "co.ixtara.reader.com.squareup.picasso");
        register(app, AmbientSoundService.class);
        register(app, AudioPlayerService.class);
        ReaderManager.initialize(app);
        idle();
        return app;
    }

    private static void register(Application app, Class<? extends Service> type) {
        Service service = Robolectric.setupService(type);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), service.onBind(intent));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds; background loaders run meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idle();
        }
    }

    public static JSONObject info(String type, String language) throws Exception {
        return new JSONObject().put("type", type).put("language", language)
                .put("length", CHAPTER_1.length() + CHAPTER_2.length()).put("chapters", 2);
    }

    /**
     * Writes a book file: info.json, chapters.json, each chapter's text and spans, and extra
     * entries given as name, bytes pairs; an extra entry replaces a chapter's spans of the same
     * name, and null bytes leave it out.
     */
    public static File writeBook(Context context, JSONObject info, Object... extra) throws Exception {
        File file = File.createTempFile("book", ".zip", context.getCacheDir());
        String[] texts = {CHAPTER_1, CHAPTER_2};
        JSONArray chapters = new JSONArray()
                .put(new JSONObject().put("title", "Dawn").put("offset", 0).put("startPage", 1).put("pageCount", 3).put("duration", 3725))
                .put(new JSONObject().put("title", "Noon").put("offset", CHAPTER_1.length()).put("startPage", 4).put("pageCount", 2).put("duration", 125));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "info.json", info.toString().getBytes("utf8"));
            put(zip, "chapters.json", chapters.toString().getBytes("utf8"));
            for (int i = 0; i < texts.length; i++) {
                put(zip, "chapters/" + (i + 1), texts[i].getBytes("utf8"));
                if (!Arrays.asList(extra).contains("chapters/" + (i + 1) + ".spans")) {
                    put(zip, "chapters/" + (i + 1) + ".spans", "0 3 bold\n".getBytes("utf8"));
                }
            }
            for (int i = 0; i < extra.length; i += 2) {
                put(zip, (String) extra[i], (byte[]) extra[i + 1]);
            }
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
        if (bytes == null) {
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    /**
     * Writes a small cover image, a solid colour, as a host keeps its books' covers.
     */
    public static String writeCover(Context context) throws Exception {
        File file = new File(context.getCacheDir(), "cover.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 90, 160));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    public static void saveBook(Context context, int bookId, File book) {
        if (!SaveBookManager.save(context, bookId, book.getPath(), "", "")) {
            throw new AssertionError("book not saved");
        }
    }

    /**
     * Opens a book as the host does and starts the ReaderActivity that ReaderBuilder asks for.
     */
    public static ActivityController<ReaderActivity> open(Activity host, ReaderBuilder builder) {
        builder.build();
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    }
}
