/*
 * An empty final class with no fields, constructors or methods.
 */
package events;

public final class SoundStateEvent {
}
