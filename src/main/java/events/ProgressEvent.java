package events;

/**
 * Download progress in percent of the response's content length.
 */
public final class ProgressEvent {
    public final int progress;

    public ProgressEvent(int progress) {
        this.progress = progress;
    }
}
