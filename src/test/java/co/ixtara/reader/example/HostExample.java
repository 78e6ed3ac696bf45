package co.ixtara.reader.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import co.ixtara.reader.ReaderActivity;
import co.ixtara.reader.ReaderTestSupport;
import co.ixtara.reader.api.ReaderBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The library's start, with Robolectric as the host app: initializes ReaderManager, saves a
 * sample book and writes its cover, opens it with ReaderBuilder and writes the reader's screen,
 * the cover behind the toolbar, to target/reader-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HostExample {
    @Test
    public void openSampleBook() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ReaderTestSupport.initReader();
        ReaderTestSupport.saveBook(host, 1,
                ReaderTestSupport.writeBook(host, ReaderTestSupport.info("epub", "ar")));
        ReaderActivity reader = ReaderTestSupport.open(host,
                new ReaderBuilder(host, 1).setTitle("The Harbour").setCover(ReaderTestSupport.writeCover(host))).get();
        ImageView cover = reader.findViewById(co.ixtara.reader.R.id.tool_bar_cover_bg);
        ReaderTestSupport.waitFor(() -> reader.findViewById(co.ixtara.reader.R.id.page_text) != null
                && cover.getDrawable() != null);
        // Lets the cover's fade-in end, well before the toolbar hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View screen = reader.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/reader-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reader screen written to " + png.getAbsolutePath());
    }
}
