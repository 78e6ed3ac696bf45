package viewer;

import android.os.Handler;
import android.os.Looper;

import co.ixtara.reader.service.AudioPlayerService;

import fragments.ReaderFragment;

/**
 * Stops the audio book's playback when its sleep timer runs out.
 */
public final class SleepTimerController {
    public static final int[] MINUTES = {0, 8, 15, 30, 60};

    public final ReaderFragment reader;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable stopRunnable;

    public SleepTimerController(ReaderFragment reader) {
        this.reader = reader;
        this.stopRunnable = () -> {
            AudioPlayerService service = reader.service();
            if (service != null) {
                service.stopPlayback();
            }
            reader.refresh();
        };
    }

    /**
     * Runs the timer for delayMillis from now, replacing any timer already running.
     */
    public void start(long delayMillis) {
        cancel();
        handler.postDelayed(stopRunnable, delayMillis);
    }

    public void cancel() {
        handler.removeCallbacks(stopRunnable);
    }
}
