package reader;

/**
 * Tracker handed to ProgressInterceptor; the progress itself goes out as events.ProgressEvent.
 */
public final class ProgressListener {
}
