/*
 * Runs on a background thread for each Intent carrying the dictionary download action. It fetches
 * the archive from the dictionary URL in Settings into a temporary zip file and hands that file to
 * DictionaryExtractor. It then posts DictionaryEvent on the default EventBus so listeners learn
 * the attempt has ended. downloadDictionary does the network part and reports success as a
 * boolean, so onHandleIntent extracts only when the file was written.
 */
package co.ixtara.reader.util;

import android.app.IntentService;
import android.content.Intent;

import dictionary.DictionaryExtractor;

import events.DictionaryEvent;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import reader.ProgressInterceptor;
import reader.ProgressListener;
import reader.Settings;

public class DictionaryDownloadService extends IntentService {

    public static int downloadCount = 0;

    /**
     * Reads the whole response body into memory, then writes it to tmp in one call; a non-2xx
     * status or any thrown exception returns false.
     */
    private static boolean downloadDictionary(File tmp, String url) {
        Request request = new Request.Builder()
                .url(url)
                .tag(url)
                .build();
        // The network interceptor wraps each exchange with a ProgressListener, the hook through
        // which transfer progress is reported.
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new ProgressInterceptor(new ProgressListener()))
                .build();
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                byte[] bytes = response.body().bytes();
                FileOutputStream fos = new FileOutputStream(tmp);
                fos.write(bytes);
                fos.close();
                response.body().close();
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public DictionaryDownloadService() {
        super("DictionaryDownloadService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Intents with any other action are ignored and post no event.
        if ("co.ixtara.app.services.action.DOWNLOAD_DICTIONARY".equals(intent.getAction())) {
            try {
                File tmp = File.createTempFile("dict", ".zip");
                if (downloadDictionary(tmp, Settings.getInstance(this).dictionaryUrl)) {
                    DictionaryExtractor.extract(this, tmp);
                    EventBus.getDefault().post(new DictionaryEvent());
                }

                // Reached after either outcome of the download, so listeners get an event even
                // when it returned false; on success this comes in addition to the one posted
                // above.
                EventBus.getDefault().post(new DictionaryEvent());
            } catch (Exception e) {
                // Creating the temp file or extracting can throw, and the event is still posted in
                // that case.
                EventBus.getDefault().post(new DictionaryEvent());
            }
        }
    }
}
