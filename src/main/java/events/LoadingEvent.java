package events;

/**
 * Posted with true while a downloaded archive is unpacked, and with false when that ends.
 */
public final class LoadingEvent {
    public final boolean loading;

    public LoadingEvent(boolean loading) {
        this.loading = loading;
    }
}
